/*
 * Small holder types that pair a payload with an object or a view, plus a holder that refreshes an
 * ImageView from a bitmap supplied by an adapter; fields are public and set in each constructor.
 */
package com.melmevia.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public class MsgUtils {

    public static class MessageObjectEx{
        public Object obj = null;
        public Object data = null;

        public MessageObjectEx(Object obj, Object data){
            this.obj = obj;

            this.data = data;
        }
    }

    public static class MessageViewObject{
        public View view = null;
        public Object data = null;

        public MessageViewObject(View view, Object data){
            this.view = view;
            this.data = data;
        }
    }

    public static class MessageImageUpdated {
        public ImageView image_view = null;
        public imageAdapter adapter = null;

        public MessageImageUpdated(ImageView iv, imageAdapter adapter) {
            this.image_view = iv;
            this.adapter = adapter;
        }

        /**
         * Throws if either the view or the adapter is missing; a null bitmap from the adapter
         * leaves whatever image the view already shows.
         */
        public void updateImage(){
            if(image_view == null || adapter == null){
                throw new NullPointerException();
            }

            Bitmap bmp = adapter.getImage();

            if(bmp != null){
                image_view.setImageBitmap(bmp);
            }
        }

        /**
         * Supplies the bitmap on demand, so the image is fetched only when updateImage runs.
         */
        public interface imageAdapter{
            public Bitmap getImage();
        }
    }

}
