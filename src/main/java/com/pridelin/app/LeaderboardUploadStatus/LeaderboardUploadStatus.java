package com.pridelin.app.LeaderboardUploadStatus;

/**
 * Result codes for a leaderboard upload.
 */

public enum LeaderboardUploadStatus
{
    /**
     * getCode returns these fixed numbers, so reordering the constants leaves the codes unchanged.
     */
    kSuccess(0),kFailure(1),kPending(2);

    private int code;
    private LeaderboardUploadStatus(int c) {
        code = c;
    }
    public int getCode() {
        return code;
    }
}
