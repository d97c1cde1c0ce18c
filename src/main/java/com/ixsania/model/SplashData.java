/*
 * Plain bean whose setters fastjson fills from the splash response; data, or imageUrl inside it,
 * stays null when the JSON leaves it out.
 */
package com.ixsania.model;

/** The server's splash answer: {"data": {"imageUrl": "..."}}. */
public class SplashData {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }
}
