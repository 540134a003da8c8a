/*
 * Retrofit endpoint that posts a multipart request to pickup.php with username and email as named
 * text parts and one file part, whose part name comes from the MultipartBody.Part itself.
 */
package com.obletor.app.courier.kuriersystem.client;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface FileUploadService {

    @Multipart
    @POST("pickup.php")
    Call<String> onFileUpload(
            @Part("username") RequestBody username,
            @Part("email") RequestBody email,
            @Part MultipartBody.Part file
    );

}
