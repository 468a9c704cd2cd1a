/*
 * Reuses the about screen unchanged, except for the page that getPageUrl returns.
 */
package dk.caldetor.android.activities;

/**
 * Shows the news page, the one the news tab shows.
 */
public class NewsActivity extends AboutActivity {

    @Override
    protected String getPageUrl() {
        return "http://app.example/v5/news";
    }
}
