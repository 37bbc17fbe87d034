/*
 * A base fragment that lets subclasses run AsyncTasks on the shared thread pool only while a
 * network is available, show one loading dialog and show custom toasts. onActivityCreated builds
 * the network checker and the loading dialog, so executeTask, showLoading and hideLoading may only
 * be called after it has run. Tasks started through executeTask are kept in pendingTasks. Finished
 * ones are pruned once the list reaches ten entries, and every tracked task is cancelled in
 * onDestroy. showLoading keeps the dialog non-cancellable for five seconds, then lets the user
 * back out of it with a toast.
 */
package com.talmelia.hospital.base;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talmelia.hospital.R;
import com.talmelia.hospital.dialog.LoadingDialog;
import com.talmelia.hospital.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseFragment extends Fragment
{
    /**
     * Null until onActivityCreated runs; showLoading or hideLoading called earlier would fail on
     * it.
     */
    private LoadingDialog loadingDialog; //加载框

    /**
     * Filled by executeTask, pruned by cancelOldTasks and fully cancelled and cleared in
     * onDestroy.
     */
    protected List<AsyncTask<Object, Void, Object>> pendingTasks = new ArrayList<AsyncTask<Object, Void, Object>>(); //异步列表
    private NetworkUtil networkChecker;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        networkChecker = new NetworkUtil(this.getActivity());
        loadingDialog = new LoadingDialog(this.getActivity(), "加载数据中...");
    }
    
    /**
     * 启动异步task
     * @param task
     * @param params
     */
    protected void executeTask(AsyncTask<Object, Void, Object> task, Object... params) {
    	// Pruning happens before the new task is added, so with ten unfinished tasks the list
    	// still grows to eleven.
    	cancelOldTasks();
    	// Any network type other than NONE starts the task; executeOnExecutor returns the same
    	// task object, and that object is what gets tracked.
    	if (networkChecker.getNetworkType() != NetworkUtil.NetworkType.NONE) {
    		pendingTasks.add(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params));
    	}else {
    		// Offline, the task is marked cancelled and never executed, so none of its callbacks
    		// run; the user only sees the toast.
    		task.cancel(true);
    		showToast("网络连接失败");
    	}
    }
    
    /**
     * 清除已结束的异步task
     */
    private void cancelOldTasks() {
    	//任务达到10个时移除已结束的任务
    	if (pendingTasks.size() >= 10) {
    		// Finished tasks are collected first and removed after the loop, because removing from
    		// the ArrayList while iterating it would throw ConcurrentModificationException.
    		Iterator<AsyncTask<Object, Void, Object>> iterator = pendingTasks.iterator();
    		List<Object> removeList = new ArrayList<Object>();
    		
    		while(iterator.hasNext()) {
    			AsyncTask<Object, Void, Object> task = iterator.next();
    			// Only FINISHED tasks are dropped; PENDING and RUNNING ones stay, e.g. 12 tracked
    			// with 3 finished leaves 9.
    			if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
    				task.cancel(true);
    				removeList.add(task);
    			}
    		}
    		for(Object task : removeList) {
    			pendingTasks.remove(task);
    		}
    		
    		System.gc();
    	}
    }
     
    /**
     * 显示加载框
     * @param msg
     */
    protected void showLoading(String msg)
    {
        // A null msg keeps whatever text the dialog last showed.
        if (msg!= null)
        {
            loadingDialog.setMessage(msg);
        }
        // Cancelling is disabled first so the back key cannot close the dialog during the first
        // five seconds.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // If hideLoading already closed the dialog, nothing changes; otherwise back now
                // closes it and shows a toast.
                if (loadingDialog.isShowing())
                {
                    loadingDialog.setCancelable(true);
                    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showToast("小医打盹了，请稍后重试");
                        }
                    });
                }
            }
        }, 5000);
    }

    /** 
     * 停止加载
     */  
    protected void hideLoading()
    {
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
    }
    
    @Override
    public void onDestroy()
    {
        // Cancelled tasks get onCancelled instead of onPostExecute, so no result reaches a
        // destroyed fragment.
        for (AsyncTask<Object, Void, Object> task : pendingTasks) task.cancel(true);
        pendingTasks.clear();
        super.onDestroy();
    }

    /** 
     * 显示Toast
     * @param tips
     */
    protected void showToast(String tips)
    {
        // Inflated without a parent; the text goes into toast_text. getActivity() must be
        // non-null, so the fragment has to be attached.
        View view = LayoutInflater.from(BaseFragment.this.getActivity()).inflate(R.layout.common_toast, null);
        TextView text = (TextView) view.findViewById(R.id.toast_text);
        text.setText(tips);
        Toast toast = new Toast(BaseFragment.this.getActivity());
        toast.setDuration(android.widget.Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }
    
}
