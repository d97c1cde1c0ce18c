/*
 * Retrofit service for the app's server. getSplash fetches splash.json, and reportShare posts
 * title, imageUrl and url as a form. Both paths resolve against whatever baseUrl the Retrofit was
 * built with.
 */
package com.ixsania.api

import com.ixsania.model.SplashData
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/** The app's server: where it is, its home page, and the calls the app makes to it. */
interface AppConfig {
    @GET("splash.json")
    fun getSplash(): Observable<SplashData>

    @FormUrlEncoded
    @POST("share")
    fun reportShare(@Field("title") title: String?, @Field("imageUrl") imageUrl: String?,
                    @Field("url") url: String?): Observable<ResponseBody>

    companion object {
        /** The server's address, ending in "/"; runs and tests point it at their own server. */
        var baseUrl: String = "http://127.0.0.1/"
        // A getter with no backing field, so it always returns the current baseUrl, even after
        // baseUrl is set again.
        val homeUrl: String
            get() = baseUrl
    }
}
