/*
 * Keeps one Retrofit per base URL, each using RxJava2 call adapters and the fastjson converter, so
 * repeated getInstance calls with the same URL share one client.
 */
package com.ixsania.api

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class ApiClient {
    companion object {
        private val instances = HashMap<String, Retrofit>()

        /**
         * Synchronized so that two threads making the first call for a URL at the same time build
         * only one Retrofit, and both receive that one.
         */
        @Synchronized
        fun getInstance(baseUrl: String): Retrofit = instances.getOrPut(baseUrl) {
            Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(Retrofit2ConverterFactory.create())
                    .build()
        }
    }
}
