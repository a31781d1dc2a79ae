/*
 * Downloads a media URL on a new thread into the file tempMedia.3gp in the app's files directory
 * and reports progress to an optional listener. startStream hands the URL to sendGet on its own
 * thread, so every listener callback runs on that download thread. sendGet resets the byte
 * counter, streams the response into the file, and sends a final -1 only if the whole stream was
 * read.
 */
package com.ralreno.itm.plumplayer;

import android.content.Context;
import android.net.Proxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * 类PlumPlayerHttpStream， 下载网络资源并写入文件的类
 */
public class PlumPlayerHttpStream {
    
	/**
	 * 缓存文件字节数组长度
	 */
	private static final int MEDIA_CACHE_LENGTH = 10240; 
    
    /**
     * 存放多媒体内容的临时文件名称
     */
    public static final String TEMP_MEDIA_FILE_NAME_STRING = "tempMedia.3gp";
    
    /**
     * 已加载的内容
     */ 
    private int loadMediaLength = 0;
    /**
     * 缓存文件更新事件
     */ 
    private OnMediaBufferingUpdateLisener lisener = null;
    
    /**
     * 上下文
     */ 
    private Context context;
    
    /**
     * 构造方法
     * @param context
     */
    public PlumPlayerHttpStream(Context context){
    	super();
    	this.context = context;
    }
    
    /**
     * 发送GET请求
     * @param url 
     */
    private void sendGet(String url){
        FileOutputStream fileOutput = null;
        InputStream inputStream = null;
        // Set only after the read loop finishes, so the finally block can tell a full download
        // from one cut short by an exception.
        boolean completed = false;
        loadMediaLength = 0;
        try {
            // The helper casts the connection to HttpURLConnection, so a non-HTTP URL throws there
            // and ends in the catch below.
            URLConnection urlConn = getURLConnection(url);// 使用URL连接
            // 设置超时的时间，请求时间为5秒，读取时间为30秒
            urlConn.setConnectTimeout(5 * 1000);
            urlConn.setReadTimeout(30 * 1000);
            urlConn.connect();
            inputStream = urlConn.getInputStream(); // 获取输入流
            File dlMediaFile = new File(context.getFilesDir(),TEMP_MEDIA_FILE_NAME_STRING); // 文件存储路径   
            if(dlMediaFile.exists()){
            	//如果已存在先删除
            	dlMediaFile.delete();
            }
            fileOutput  = new FileOutputStream(dlMediaFile); // 初始化存储路径文件
            
            byte[] buffer = new byte[1024];  
            int incount = 0;
            // read returns -1 at the end of the stream, which ends the loop. For reads of 1024,
            // 1024 and 500 bytes, the listener sees 1024, 2048 and 2548, then -1.
            while((incount = inputStream.read(buffer)) > 0){  
                fileOutput.write(buffer, 0, incount);
                // The listener gets this download's running byte total, not a percentage.
                loadMediaLength += incount;
                if(lisener!=null){
                	lisener.onMediaBufferingUpdate(loadMediaLength);
                }
            }
            completed = true;
        } catch (Exception e) { 
            System.out.println("发送GET请求出现异常！" + e);
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                	inputStream.close();// 关闭流
                }
                if (fileOutput != null) {
                	fileOutput.close();
                }
                //下载已完成
                if (lisener != null && completed) {
                	// Not sent after an exception, so -1 means the whole stream was read.
                	lisener.onMediaBufferingUpdate(-1);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    } 
    
    /**
     * 根据url获取URLConnection
     * @param urlString
     * @return
     * @throws Exception
     */
    private static HttpURLConnection getURLConnection(String urlString)
            throws Exception {
    	
        // 代理服务器
        Proxy.getDefaultHost();
        
        return (HttpURLConnection) new URL(urlString).openConnection();
    }
    
    /**
     * 新开线程下载流媒体并存入本地临时文件
     */
    public void startStream(final String mediaUrlString){
    	Runnable r = new Runnable() {
            public void run() {
            	sendGet(mediaUrlString);
            }
        };
        new Thread(r).start();
    }
    
    /**
     * 设置下载更新事件回调函数
     * @param pListener 回调函数对象
     */
    public void setOnMediaBufferingUpdateLisener(OnMediaBufferingUpdateLisener pListener)
    {
    	// Replaces any earlier listener; null turns callbacks off, since every call checks for it.
    	lisener = pListener;
    }
}
