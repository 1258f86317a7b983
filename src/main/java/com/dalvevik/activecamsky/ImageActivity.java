/*
 * Shows one picture fetched over HTTP from the address passed in the launching intent's "urlpath"
 * extra. onCreate reads that address and starts a worker thread running runnable. The worker
 * downloads and decodes the image into the shared bitmap field, then posts a message. handler
 * receives that message on the main thread and puts bitmap into imageview.
 */
package com.dalvevik.activecamsky;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageActivity extends Activity{
	ImageView imageview;
	public Bitmap bitmap ;
    String urlpath;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so handleMessage may safely touch imageview.
	 */
	Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		    imageview.setImageBitmap(bitmap);
    	}
    };
  
    
    Runnable runnable = new Runnable(){
    	@Override
    	public void run() {
    		
    		Log.i("urlpath",urlpath);
    		Log.w("urlpath",urlpath);
    		loadBitMap(urlpath);
    		// The message is only a signal that bitmap is ready; handleMessage never reads its
    		// bundle.
    		Message msg = new Message();   
		    Bundle b = new Bundle();// 存放数据   
		    b.putString("value", "test");   
		    msg.setData(b);   
		    handler.sendMessage(msg);
    	}
    	
    };
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.imageactivity);
		imageview = findViewById(R.id.image);
		urlpath = this.getIntent().getStringExtra("urlpath");
		
		new Thread(runnable).start();//必须新建线程异步加载网络图片
	}
	 public void loadBitMap(String url) {
	       
	        try {
	            URL myFileUrl = new URL(url);
	            HttpURLConnection conn = (HttpURLConnection) myFileUrl
	                    .openConnection();
                Log.i("connection","before");
	            // Waits at most 6000 ms for the connection to open.
	            conn.setConnectTimeout(6000);
	            conn.setDoInput(true);
	            conn.setUseCaches(false);
	            conn.connect();
                Log.i("connection","after");
	            InputStream is = conn.getInputStream();
                Log.i("inputstaram length ",is.available()+"");

                // decodeStream gives null when the bytes are not an image; after an IOException
                // bitmap keeps its previous value, and the handler still shows whatever it holds.
                bitmap = BitmapFactory.decodeStream(is);
	            is.close();
	            conn.disconnect();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	    }


}
