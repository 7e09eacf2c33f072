/*
 * Builds Android share intents and opens the system chooser for gallery files, links and single
 * media URIs. shareBySystem() classifies the list with getMediaListType(), and that code picks the
 * MIME type and whether one or several streams are attached. The class holds no state, so the
 * lazily created instance only groups these methods.
 */
package com.zentatia.vpai.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.zentatia.common.PanoFileProvider;

import com.zentatia.common.util.FileMediaType;
import com.zentatia.vpai.R;
import com.zentatia.vpai.gallery.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SocialShareUtil {
    
    private final static String TAG = "VPAI_SocialShareUtil";
    private static SocialShareUtil mInstance = null;

    private SocialShareUtil() {
    }

    public static SocialShareUtil instance() {
        if (mInstance == null)
            mInstance = new SocialShareUtil();
        return mInstance;
    }



    // 0: empty or mixed list, 1: photos only, 2: videos only
    public int getMediaListType(List<FileInfo> list) {
        int type = 0;
        if (list != null && list.size() != 0) {
            int photoCnt = 0;
            int videoCnt = 0;
            for (FileInfo info : list) {
                if (info.fileType == 1) {
                    photoCnt++;
                } else if (info.fileType == 2) {
                    videoCnt++;
                }
            }

            if(photoCnt == 0 && videoCnt >=1)
                type = 2;
            else if(videoCnt == 0 && photoCnt >= 1){
                type = 1;
            }
        } 
        return  type;
    }
    
   /**
    * The list must be non-null: getMediaListType() accepts null, but the loop below iterates over
    * the list directly.
    */
   public void shareBySystem(Activity activity, List<FileInfo> list){ 
   
       int mediaType = getMediaListType(list);
       ArrayList<Uri> uris = new ArrayList<Uri>();
       for (FileInfo fileInfo : list){
           File file = new File(fileInfo.getFullPath());
           // From Android 7 a file:// URI may not leave the app; the provider grants a content URI.
           Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file)
                   : FileProvider.getUriForFile(activity, PanoFileProvider.getAuthorities(activity), file);
           uris.add(uri);
       }
       
       
       Intent intent = new Intent();
       // Lets the receiving app read the content URIs produced on Android 7 and later.
       intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

       // A video-only list is sent with ACTION_SEND and only the first URI. One photo uses
       // ACTION_SEND and several use ACTION_SEND_MULTIPLE, so three photos give
       // ACTION_SEND_MULTIPLE with type code 1. A mixed list sends every URI with the type for
       // code 0.
       if(mediaType == 2){
           intent.setType(FileMediaType.getOpenMIMEType(2));
           intent.setAction(Intent.ACTION_SEND);

           intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
       }else if(mediaType == 1){
           intent.setType(FileMediaType.getOpenMIMEType(1));
           if (uris.size() == 1) {
               intent.setAction(Intent.ACTION_SEND);
               intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
           } else {
               intent.setAction(Intent.ACTION_SEND_MULTIPLE);
               intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
           }
           
       }else{
           intent.setType(FileMediaType.getOpenMIMEType(0));
           intent.setAction(Intent.ACTION_SEND_MULTIPLE);
           intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
       }
       // startActivity can throw, for example when no app accepts the intent; the error is only
       // logged.
       try {
           activity.startActivity(Intent.createChooser(intent,
                   activity.getString(R.string.others_share_tips)));
       } catch (Exception e) {
           e.printStackTrace();
       }
   }
   
 
   public void shareLink2Others(Activity activity, String url) {
  
       Intent shareIntent = new Intent();
       shareIntent.setAction(Intent.ACTION_SEND);
       shareIntent.putExtra(Intent.EXTRA_TEXT, url);
       // Plain-text type, so the chooser lists apps that accept text.
       shareIntent.setType("text/plain");
      
       try {
           activity.startActivity(Intent.createChooser(shareIntent,
                   activity.getString(R.string.share_to)));
       } catch (Exception e) {
           e.printStackTrace();
       }

   
   }
    
    /**
     * Unlike the photo and video variants, this sets no MIME type and no read-permission flag.
     */
    public void shareFile2Others(Activity activity, Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            activity.startActivity(Intent.createChooser(shareIntent,
                    activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same as shareFile2Others, but typed with media code 1, the code shareBySystem uses for
     * photo-only lists.
     */
    public void sharePhoto2Others(Activity activity, Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(FileMediaType.getOpenMIMEType(1));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            activity.startActivity(Intent.createChooser(shareIntent,
                    activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same as sharePhoto2Others, but with media code 2, the code shareBySystem uses for video-only
     * lists.
     */
    public void shareVideo2Others(Activity activity, Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(FileMediaType.getOpenMIMEType(2));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            activity.startActivity(Intent.createChooser(shareIntent,
                    activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
