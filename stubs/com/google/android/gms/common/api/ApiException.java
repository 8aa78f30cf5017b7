/*
 * Stand-in for Google Play services (com.google.android.gms) in this project.
 * The error of a failed Task, carrying a status code (e.g. 4 sign-in required, 12501 sign-in
 * cancelled).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
