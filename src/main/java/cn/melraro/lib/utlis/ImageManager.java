/*
 * Static helpers that shrink image files or bitmaps so that their longer side is about 640 pixels
 * (or 100 for the header variant) and save them as JPEG, and that rotate, copy, delete and cache
 * images on disk. The file-based scalers read only the image bounds first, work out one scale
 * ratio from the longer side, and then either move the source unchanged or decode it subsampled
 * and write it out. ensureFileDir runs before each write so that the destination's folders exist,
 * and delFile removes sources once a scaled copy has been produced. Nearly all failures are
 * swallowed or logged, not thrown.
 */
package cn.melraro.lib.utlis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageManager {
    /**
     * Target length in pixels for the longer side in WriteFileEx, getBitmap and writeFileEx.
     */
    public static final int MAX_WITHD = 640;
    /**
     * Input codes that getOrientation maps to rotation degrees; any other code maps to 0.
     */
    public static final int ORIENTATION_LEFT = 1;
    public static final int ORIENTATION_RIGHT = 3;
    public static final int ORIENTATION_BOTTOM = 6;
    public static final int ORIENTATION_TOP = 8;

    /**
     * Moves or rescales srcImagePath into destImagePath. Example: a 3000x2000 source gives ratio
     * 3000/640 = 4.6875, a target of 640x427 and inSampleSize 5. A 700x500 source gives ratio
     * about 1.09, so it is only renamed.
     */
    public static void WriteFileEx(String srcImagePath, String destImagePath){
        ensureFileDir(destImagePath);
        try{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills opts.outWidth and opts.outHeight without allocating
            // pixels, so very large files can be measured cheaply.
            opts.inJustDecodeBounds = true;
            Bitmap bm = BitmapFactory.decodeFile(srcImagePath, opts);

            int srcWidth = opts.outWidth;
            int srcHeight = opts.outHeight;
            double desWidth, desHeight, ratio;
            // A square image takes the else branch; both branches scale by the longer side.
            if (srcWidth > srcHeight){
                ratio = (double)srcWidth / (double)MAX_WITHD;
                desWidth = MAX_WITHD;
                desHeight = srcHeight / ratio;
                desHeight = Math.rint(desHeight);
            }
            else{
                ratio = (double)srcHeight / (double)MAX_WITHD;
                desHeight = MAX_WITHD;
                desWidth = srcWidth / ratio;
                desWidth = Math.rint(desWidth);
            }

            // Below 1.2 the source is at most about 20% larger than the target, or already
            // smaller, so it is moved as is with no re-encode and no scaling.
            if (ratio < 1.2){
                File fileSrc = new File(srcImagePath);
                File fileDest = new File(destImagePath);
                fileSrc.renameTo(fileDest);
            }
            else{
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                // Truncating and adding one rounds the subsample factor up, so 4.6875 becomes 5.
                // The decoded size follows from this factor, not from the outWidth and outHeight
                // set below.
                newOpts.inSampleSize = (int)ratio + 1;
                newOpts.inJustDecodeBounds = false;
                newOpts.inPurgeable = true;
                newOpts.outHeight = (int)desHeight;
                newOpts.outWidth = (int)desWidth;
                bm = BitmapFactory.decodeFile(srcImagePath, newOpts);

                // The source is deleted only after a successful decode and JPEG write at quality
                // 100. A null decode leaves both files untouched.
                if (bm != null) {
                    File destFile = new File(destImagePath);
                    OutputStream os = new FileOutputStream(destFile);
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.close();
                    bm.recycle();
                    delFile(srcImagePath);
                }
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Longer-side target used only by WriteHeaderFileEx.
     */
    private static final int MAX_HEAD_WITHD = 100;
    /**
     * Same steps as WriteFileEx but with a 100-pixel target. Example: a 400x300 source gives ratio
     * 4, a target of 100x75 and inSampleSize 5.
     */
    public static void WriteHeaderFileEx(String srcImagePath, String destImagePath){
        ensureFileDir(destImagePath);
        try{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            Bitmap bm = BitmapFactory.decodeFile(srcImagePath, opts);

            int srcWidth = opts.outWidth;
            int srcHeight = opts.outHeight;
            double desWidth, desHeight, ratio;
            if (srcWidth > srcHeight){
                ratio = (double)srcWidth / (double)MAX_HEAD_WITHD;
                desWidth = MAX_HEAD_WITHD;
                desHeight = srcHeight / ratio;
                desHeight = Math.rint(desHeight);
            }
            else{
                ratio = (double)srcHeight / (double)MAX_HEAD_WITHD;
                desHeight = MAX_HEAD_WITHD;
                desWidth = srcWidth / ratio;
                desWidth = Math.rint(desWidth);
            }

            if (ratio < 1.2){
                File fileSrc = new File(srcImagePath);
                File fileDest = new File(destImagePath);
                fileSrc.renameTo(fileDest);
            }
            else{
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                newOpts.inSampleSize = (int)ratio + 1;
                newOpts.inJustDecodeBounds = false;
                newOpts.inPurgeable = true;
                newOpts.outHeight = (int)desHeight;
                newOpts.outWidth = (int)desWidth;

                bm = BitmapFactory.decodeFile(srcImagePath, newOpts);

                if (bm != null) {
                    File destFile = new File(destImagePath);
                    OutputStream os = new FileOutputStream(destFile);
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.close();
                    bm.recycle();
                    delFile(srcImagePath);
                }
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Returns the image decoded in memory, subsampled like WriteFileEx, or null when decoding
     * fails or throws. The returned bitmap is the caller's to recycle.
     */
    public static Bitmap getBitmap(String srcImagePath){
        Bitmap retBm = null;
        try{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            Bitmap bm = BitmapFactory.decodeFile(srcImagePath, opts);

            int srcWidth = opts.outWidth;
            int srcHeight = opts.outHeight;
            double desWidth, desHeight, ratio;
            if (srcWidth > srcHeight){
                ratio = (double)srcWidth / (double)MAX_WITHD;
                desWidth = MAX_WITHD;
                desHeight = srcHeight / ratio;
                desHeight = Math.rint(desHeight);
            }
            else{
                ratio = (double)srcHeight / (double)MAX_WITHD;
                desHeight = MAX_WITHD;
                desWidth = srcWidth / ratio;
                desWidth = Math.rint(desWidth);
            }

            // When the ratio is under 1.2 the full image is decoded and the source file is kept.
            if (ratio < 1.2){
                retBm = BitmapFactory.decodeFile(srcImagePath);
            }
            else{
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                newOpts.inSampleSize = (int)ratio + 1;
                newOpts.inJustDecodeBounds = false;
                newOpts.inPurgeable = true;
                newOpts.outHeight = (int)desHeight;
                newOpts.outWidth = (int)desWidth;

                bm = BitmapFactory.decodeFile(srcImagePath, newOpts);

                if (bm == null) {
                    retBm = null;
                }
                else{
                    retBm = bm;
                    // Unlike the small-image case, a subsampled load deletes the source file, so
                    // the caller receives the only copy.
                    delFile(srcImagePath);
                }
            }
        }
        catch (Exception e){
            retBm = null;
        }
        return retBm;
    }


    /**
     * Creates any missing parent folders and an empty file at path when nothing exists there yet.
     * Errors are ignored, so callers must not rely on the file existing afterward.
     */
    public static void ensureFileDir(String path){
        File destFile = new File(path);
        if (!destFile.exists()){
            try{
                // A path with no parent folder makes getParent return null, so the File
                // constructor throws and the catch below skips creation.
                File fileDir = new File(destFile.getParent());
                if (!fileDir.exists()){
                    fileDir.mkdirs();
                }
                destFile.createNewFile();
            }
            catch (Exception e){

            }
        }
    }

    /**
     * 按 scaleAngle 个 90 度旋转图片后写入 dest，并删除 src
     * @param scaleAngle 90 度的倍数，为 4 的倍数时不旋转
     */
    public static void rotateImage(String src, String dest, int scaleAngle){
        // getBitmap may already delete src when it subsamples a large image, before any rotation
        // is written.
        Bitmap sBmp = getBitmap(src);
        if (sBmp!=null){
            int angle = scaleAngle;
            // A multiple of 4 is a full turn and maps to 0. Other values are multiplied by 90, so
            // 1 gives 90 and -1 gives -90 degrees.
            if(angle%4==0){
                angle =0;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(angle*90);
            int width = sBmp.getWidth();
            int height = sBmp.getHeight();
            // The rotation is applied while copying the whole bitmap, with filtering on. The
            // rotated copy is written at JPEG quality 80.
            Bitmap resizeBM = Bitmap.createBitmap(sBmp,0,0,width,height,matrix,true);

            File destFile = new File(dest);
            boolean written = false;
            try {
                OutputStream os = new FileOutputStream(destFile);
                resizeBM.compress(Bitmap.CompressFormat.JPEG, 80, os);

                os.close();
                written = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            resizeBM.recycle();
            // The source is deleted only when dest was written.
            if (written) {
                delFile(src);
            }
        }
    }


    /**
     * Writes bmp as a JPEG of quality 90 to the app's external cache dir, under folderName and
     * imgName. Returns true only when writing and closing the file both succeed. It returns false
     * for a null context, a missing cache dir or a null bitmap.
     */
    public static boolean saveBitmap2SDCardCashDir(Context context,Bitmap bmp,String folderName,String imgName){
    	boolean result=false;
    	if(context!=null){
    		File sdFile=context.getExternalCacheDir();
    		if(sdFile!=null&&sdFile.exists()){
    			// An empty folderName or imgName is skipped, so an empty imgName makes the folder
    			// path itself the target file.
    			StringBuffer sb=new StringBuffer(sdFile.getAbsolutePath());
    			if(!TextUtils.isEmpty(folderName)){
    				sb.append(File.separator).append(folderName);
    			}
    			if(!TextUtils.isEmpty(imgName)){
    				sb.append(File.separator).append(imgName);
    			}
    			String absoulatePath=sb.toString();
    			
    			// The path is never empty at this point, because it starts with the cache dir's
    			// absolute path.
    			if(bmp!=null&&!TextUtils.isEmpty(absoulatePath)){
    				try {
    					ImageManager.ensureFileDir(absoulatePath);
    					 //获得图片文件
    					File file = new File(absoulatePath);
    					FileOutputStream fos = new FileOutputStream(file);  
    					try {
    						byte[] array = changeBitmap2Array(bmp);  
    						fos.write(array);  
    						fos.flush();  
    					} finally {
    						fos.close();
    					}
    					
    					result=true;
    				} catch (Exception e) {
    					Trace.sysout("save img error!");
    				}
    			}
    		}
    	}
		return result;
    	
    }
    
    /**
     * The whole compressed image is buffered in memory before it is returned.
     */
    public static byte[] changeBitmap2Array(Bitmap image) {  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        //以 JPEG 质量 90 压缩到 baos
        image.compress(Bitmap.CompressFormat.JPEG, 90, baos);  
        return baos.toByteArray();  
    }  
    
    /**
     * Saves a bitmap that is already in memory, scaled to at most 640 on the longer side, as JPEG
     * quality 80. A null bitmap throws and the call silently does nothing.
     */
    public static void writeFileEx(Bitmap bitmap, String destImagePath){
        ensureFileDir(destImagePath);
        try{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            Bitmap bm = bitmap;

            int srcWidth = bm.getWidth();
            int srcHeight = bm.getHeight();
            double desWidth, desHeight, ratio;
            if (srcWidth > srcHeight){
                ratio = (double)srcWidth / (double)MAX_WITHD;
                desWidth = MAX_WITHD;
                desHeight = srcHeight / ratio;
                desHeight = Math.rint(desHeight);
            }
            else{
                ratio = (double)srcHeight / (double)MAX_WITHD;
                desHeight = MAX_WITHD;
                desWidth = srcWidth / ratio;
                desWidth = Math.rint(desWidth);
            }

            // A near-target bitmap is written at its own size, and the caller's bitmap is then
            // recycled, so the caller must not use it afterward.
            if (ratio < 1.2){
                File destFile = new File(destImagePath);
                OutputStream os = new FileOutputStream(destFile);
                bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
                os.close();
                bm.recycle();
            }
            else{
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                newOpts.inSampleSize = (int)ratio + 1;
                newOpts.inJustDecodeBounds = false;
                newOpts.inPurgeable = true;
                newOpts.outHeight = (int)desHeight;
                newOpts.outWidth = (int)desWidth;
                // Scales to the exact target size without filtering, for example 1280x960 to
                // 640x480. Only the scaled copy is recycled; the caller's bitmap stays usable.
                Bitmap destBm = Bitmap.createScaledBitmap(bm, (int)desWidth, (int)desHeight, false);

                if (destBm != null) {
                    File destFile = new File(destImagePath);
                    OutputStream os = new FileOutputStream(destFile);
                    destBm.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    os.close();
                    destBm.recycle();
                }
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Copies a file byte for byte and returns false on any error or when either path is a
     * directory.
     */
    public static boolean copyFileTo(String srcPath, String destPath){
        boolean retVal = true;
        try{
            ensureFileDir(destPath);
            File srcFile = new File(srcPath);
            File destFile = new File(destPath);
            // ensureFileDir has already run, so a missing destination now exists as an empty file
            // and is never counted as a directory.
            if (srcFile.isDirectory() || destFile.isDirectory()){
                return false;
            }

            FileInputStream fis = new FileInputStream(srcFile);
            try {
                FileOutputStream fos = new FileOutputStream(destFile);
                try {
                    int readLen = 0;
                    byte[] buf = new byte[1024];
                    // read returns -1 at end of stream; each chunk of up to 1024 bytes is written
                    // with its actual length.
                    while((readLen = fis.read(buf))!= -1){
                        fos.write(buf, 0, readLen);
                    }
                    fos.flush();
                } finally {
                    fos.close();
                }
            } finally {
                fis.close();
            }
        }catch (Exception e){
            retVal = false;
            Trace.sysout("copyFileTo fail: "+destPath);
        }
        return retVal;
    }

    /**
     * Deletes the file if it exists; the delete result and any exception are ignored.
     */
    public static void delFile(String strFileName){
        try{
            File myFile    = new File(strFileName);
            if(myFile.exists()){
                myFile.delete();
            }
        }
        catch(Exception e){
            ;
        }
    }

    /**
     * Maps 1 to 0, 3 to 180, 6 to 90 and 8 to 270 degrees; any other code returns 0.
     */
    public static int getOrientation(int orientation){
        int nRotate = 0;
        switch (orientation){
            case ORIENTATION_LEFT:{
                nRotate = 0;
            }break;
            case ORIENTATION_RIGHT:{
                nRotate = 180;
            }break;
            case ORIENTATION_BOTTOM:{
                nRotate = 90;
            }break;
            case ORIENTATION_TOP:{
                nRotate = 270;
            }break;
            default:break;
        }
        return nRotate;
    }
}
