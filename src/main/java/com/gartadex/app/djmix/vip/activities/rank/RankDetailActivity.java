/*
 * Ranking detail screen that builds its query URL exactly as its online playlist base class does.
 */
package com.gartadex.app.djmix.vip.activities.rank;

import com.gartadex.app.djmix.vip.activities.BaseOnlinePlaylistDetailActivity;

public class RankDetailActivity extends BaseOnlinePlaylistDetailActivity {
    @Override
    protected String buildQueryUrl() {
        return super.buildQueryUrl();
    }
}
