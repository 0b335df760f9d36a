package com.amazon.minerva.client.api;

import android.content.Context;

/**
 * Stand-in for the metrics service client's builder.
 */
public class AmazonMinervaClientBuilder {
    public static AmazonMinervaClientBuilder standard(Context context) {
        return new AmazonMinervaClientBuilder();
    }

    public AmazonMinervaClientBuilder withRegion(String region) {
        return this;
    }

    public AmazonMinerva build() {
        return new AmazonMinerva();
    }
}
