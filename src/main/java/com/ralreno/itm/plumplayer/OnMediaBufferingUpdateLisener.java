package com.ralreno.itm.plumplayer;

/**
 *
 *  缓冲改变事件
 * 类: OnMediaBufferingUpdateLisener  用于回调 改变进度事件
 */
public interface OnMediaBufferingUpdateLisener {
    /** 
     * 注意： bufferProgress 为-1 ，已达到进度
     */
    void onMediaBufferingUpdate(int bufferProgress);
}
