/*
 * Callbacks that take server replies; ClientService delivers location replies through
 * CallForJsonData.
 */
package com.obletor.app.courier.kuriersystem;

public interface ClientServiceListener {
    public void CallForHtml(ApiResponse response, String htmlName);
    public void CallForJsonData(ApiResponse result);
    public void CallForBitmap(String imageUri);
}
