/*
 * Declares two Retrofit endpoints that POST form-encoded bodies to upload.php, with action (and,
 * for uploadPhoto, task) in the query string; a Call sends nothing until it is executed or
 * enqueued.
 */
package com.obletor.app.courier.kuriersystem.client;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface Api {
    @FormUrlEncoded
    @POST("upload.php")
    Call<String> uploadPhoto(@Query("action") String action, @Query("task")
            String task, @Field("search") String search, @Field("image") String image);


    /**
     * The userImageName argument is sent under the form key currentView, not fileName.
     */
    @FormUrlEncoded
    @POST("upload.php")
    Call<String> uploadPhotoNew(@Query("action") String action, @Field("objectType") String objectType, @Field("objectId") String objectId, @Field("fileName") String fileName, @Field("currentView") String userImageName, @Field("image") String image);

}
