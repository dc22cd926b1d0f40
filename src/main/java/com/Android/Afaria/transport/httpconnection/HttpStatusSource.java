package com.Android.Afaria.transport.httpconnection;

/**
 * Defines an object that has the ability to return the current Http status code
 * of a resource.
 */
public interface HttpStatusSource   {
    /**
     * Retrieves the last known HTTP status code.
     *
     * @return the last known HTTP status code.
     */
    public int getStatusCode();
  
}
