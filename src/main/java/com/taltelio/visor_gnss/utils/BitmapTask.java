package com.taltelio.visor_gnss.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * TAREA AUXILIAR QUE SE ENCARGA DE CARGAR IMÁGENES EN IMAGEVIEW
 */

public class BitmapTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Weak reference so a pending download does not keep the ImageView, and the screen holding it,
     * alive after that screen is gone.
     */
    private final WeakReference<ImageView> imageViewReference;
    private String imageUrl;

    /**
     * CONSTRUCTOR POR DEFECTO.
     *
     *
     */

    public BitmapTask(ImageView imageView){

        imageViewReference = new WeakReference<>(imageView);
    }

    /**
     * MÉTODOS SOBREESCRITOS DE LA SUPERCLASE ASYNCTASK.
     *
     *
     */

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first URL passed to execute() is used. Calling it with no arguments throws
        // ArrayIndexOutOfBoundsException.
        imageUrl = params[0];
        return LoadImage(imageUrl);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap){

        // A null bitmap means the download or decode failed. The view then keeps its current
        // image.
        if(imageViewReference != null && bitmap != null){
            ImageView imageview = imageViewReference.get();
            // The view may have been collected while the task ran.
            if(imageview != null){
                imageview.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * MÉTODO QUE SE ENCARGA DE CARGAR UNA IMAGEN DE FORMA ASÍNCRONA EN LA APP.
     *
     *
     */

    private Bitmap LoadImage(String URL){
        Bitmap bitmap = null;
        InputStream in;
        try{
            in = OpenHttpConnection(URL);
            bitmap = BitmapFactory.decodeStream(in);
            if(in != null){
                in.close();
            }
        } catch (IOException exception){

        }
        return bitmap;
    }

    /**
     * MÉTODO AUXILIAR PARA UBICAR LA IMAGEN EN LA URL.
     *
     *
     */

    private InputStream OpenHttpConnection(String urlString) throws IOException{

        InputStream inputStream = null;
        int response;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        try{

            // The cast assumes an http or https URL. Any exception in this block, including a
            // failed cast, leaves the stream null.
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestMethod("GET");
            httpConn.connect();

            response = httpConn.getResponseCode();

            // Any status other than 200 leaves the stream null and releases the connection.
            if(response == HttpURLConnection.HTTP_OK){
                inputStream = httpConn.getInputStream();
            } else {
                httpConn.disconnect();
            }
        } catch (Exception exception){

        }
        return inputStream;
    }
}
