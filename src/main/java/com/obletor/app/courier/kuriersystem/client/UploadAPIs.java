/*
 * Two Retrofit multipart uploads, each sending a file part plus a text part called name: one goes
 * to pickup.php and one to upload.php, and both return the raw ResponseBody.
 */
package com.obletor.app.courier.kuriersystem.client;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface UploadAPIs {
        @Multipart
        @POST("pickup.php")//// Retrofit Interface
        Call<ResponseBody> uploadImage(@Part MultipartBody.Part file,
                                          @Part("name") RequestBody requestBody);

    /**
     * Here action is sent in the URL query string, not in the multipart body.
     */
    @Multipart
    @POST("upload.php")//// Retrofit Interface
    Call<ResponseBody> uploadFile(@Part MultipartBody.Part file,
                                     @Part("name") RequestBody requestBody, @Query("action") String action);
}
