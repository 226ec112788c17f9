/*
 * Opens the store page named by the Market118166_sublink resource in the store that the build
 * targets, then logs the action and store to Analytics and sends the data.
 */
package com.mivorio.dev531164.app638277;

import android.content.Context;
import android.widget.Toast;

public class Market118166 {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market118166_sublink);
        if (IntentHelper.isAmazonBuild()) {
            String id = IntentHelper.extractAppId(link);
            // An empty extracted id shows a toast and skips the store logging.
            if (id.length() <= 0) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            } else {
                String appUrl = "amzn://apps/" + id;
                IntentHelper.openMarketLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
                Analytics.logAction("Market", appUrl, null);
                Analytics.logStore("Market", "Amazon", null);
                Analytics.commit();
            }
        } else if (IntentHelper.isSamsungBuild()) {
            String url = IntentHelper.getSamsungAppsUrl(context, link);
            // A null or empty URL opens nothing and shows no message.
            if (url != null && !url.equals("")) {
                IntentHelper.openMarketLink(context, url, url);
                Analytics.logAction("Market", url, null);
                Analytics.logStore("Market", "Samsung Apps", null);
                Analytics.commit();
            }
        } else {
            String appUrl = "market://" + link;
            String deepLink;
            if (link.startsWith("details?") || link.startsWith("developer?")) {
                deepLink = "http://play.google.com/store/apps/" + link;
            } else if (link.startsWith("dev?")) {
                deepLink = "https://play.google.com/store/apps/" + link;
            } else {
                deepLink = "http://play.google.com/store/" + link;
            }
            IntentHelper.openMarketLink(context, appUrl, deepLink);
            Analytics.logAction("Market", appUrl, null);
            Analytics.logStore("Market", "Google Play", null);
            Analytics.commit();
        }
        // Category logging and dispatch run on every path, even when nothing was opened.
        Analytics.logCategory("Market");
        Analytics.dispatch();
    }
}
