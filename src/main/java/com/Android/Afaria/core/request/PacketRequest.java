/*
 * Marker interface that adds no members to Request.
 */
package com.Android.Afaria.core.request;

public interface PacketRequest extends Request {
}
