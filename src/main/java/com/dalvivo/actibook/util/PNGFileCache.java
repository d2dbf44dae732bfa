/*
 * Reads and writes bitmaps as PNG files. There is no encryption flag: every file under SD_CARD_DIR
 * is encrypted with the CryptoUtil key for the root directory, and every other file is stored
 * plain. Images are handled as ARGB_4444, which keeps an alpha channel.
 */
package com.dalvivo.actibook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalvivo.actibook.util.crypto.AESEncrypter;
import com.dalvivo.actibook.util.crypto.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PNGFileCache {
    static String TAG = "PNGFileCache";

    /**
     * Returns a mutable ARGB_4444 bitmap, or null when the file is missing, fails to decrypt or
     * decode, or memory runs out.
     */
    public static Bitmap getImage(String file_path, BitmapFactory.Options mOpt, String root_directory) {
        Bitmap       bmp       = null;
        File         f         = new File( file_path );
        BitmapFactory.Options get_option=null;

        if( ! f.exists() ){
            Log.w("cache", "file cache don't hit!");
        }
        else {

            try {
                get_option = new BitmapFactory.Options();
                // ARGB_4444 keeps alpha at two bytes per pixel, half of ARGB_8888.
                get_option.inPreferredConfig = Bitmap.Config.ARGB_4444;
                get_option.inPurgeable = true;
                // Any file under SD_CARD_DIR is assumed to be encrypted, whatever wrote it.
                if ( file_path.startsWith(Storage.SD_CARD_DIR)) {
                    //  decrypt
                    AESEncrypter aes         = CryptoUtil.getEncrypter(root_directory);
                    InputStream uis          = new FileInputStream(f);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    aes.decrypt(uis, baos);
                    uis.close();
                    // When decoding fails, decodeByteArray returns null and copy throws, so the
                    // result reaches the Exception handler as null.
                    bmp=BitmapFactory.decodeByteArray(baos.toByteArray(),0, baos.size()).copy(Bitmap.Config.ARGB_4444, true);
                    baos.close();
                    if (bmp == null) {
                        Log.e("error", "FileCache.getImage:" + file_path);
                    }
                }
                else {
                    bmp=BitmapFactory.decodeFile(f.getPath(), get_option).copy(Bitmap.Config.ARGB_4444, true);
                }
                Log.w("cache", "file cache hit!");
            }
            catch (OutOfMemoryError e){
                DebugUtil.writeLog(TAG,e.getMessage());
                bmp = null;
            }
            catch (Exception e) {
                Log.e("error", "FileCache.getImage:" + file_path + ":" + e.getMessage());
                e.printStackTrace();
                bmp = null;
            }
        }
        return bmp;
    }

    /**
     * Compresses as PNG and encrypts whenever the path is under SD_CARD_DIR. This rule must stay
     * identical to getImage. Failures are only logged; a partial file is removed.
     */
    public static void saveImage(String file_path, Bitmap img, String root_directory) {
        File f = new File( file_path );
        OutputStream os = null;
        try {
            byte[] bitmap_data = BitmapUtil.bmp2data( img, Bitmap.CompressFormat.PNG );
            os = new FileOutputStream(f);
            if ( file_path.startsWith(Storage.SD_CARD_DIR)) {
                InputStream uis = new ByteArrayInputStream(bitmap_data);
                AESEncrypter aes = CryptoUtil.getEncrypter(root_directory);
                aes.encrypt(uis, os);
                uis.close();
            }
            else {
                os.write(bitmap_data);
            }
            os.close();
        }
        catch (Exception e) {
         Log.e("error", "FileCache.saveImage:"+file_path+":"+e.toString());
         if (os != null) {
             try { os.close(); } catch (Exception ignored) { }
             f.delete();
         }
        }
    }

}
