/*
 * Builds one shared Retrofit client for the games API, with Gson turning replies into AllData, and
 * creates its PostService lazily on the first getService call.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class MyRetroFit {
    // The games.api.url setting points the games calls at another server, such as the stand-in.
    private static final String url=System.getProperty("games.api.url", "https://cardgames-api.example/api/");
    public static PostService postService;
    /**
     * The base URL is read once, when the class loads, so changing games.api.url afterwards has no
     * effect.
     */
    public static  PostService getService()
    {
        if (postService==null)
        {
            Retrofit retrofit=new Retrofit.Builder().baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            postService=retrofit.create(PostService.class);
        }
        return postService;
    }

    public interface PostService
    {
        @GET()
        Call<AllData> getall(@Url String url);
    }
}
