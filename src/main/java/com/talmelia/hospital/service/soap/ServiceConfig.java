/*
 * Holds the SOAP endpoint URL and namespace as mutable static settings.
 */
package com.talmelia.hospital.service.soap;

public class ServiceConfig {
    public static String serviceUrl ="https://medical.example/MedicalApp/services/medicalService";
    public static String namespace = "";
}
