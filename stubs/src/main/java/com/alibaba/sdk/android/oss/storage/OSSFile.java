// Stand-in for the Aliyun OSS Android SDK (old OSSService API): an object handle.
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.callback.DeleteCallback;
import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One object of a bucket. The stand-in keeps object K as the file
 * {@code new File(System.getProperty("oss.standin.dir", tmpdir + "/oss-standin"), K)} (bucket
 * name ignored), the same file the server replacement serves as /uploads/K. Upload writes that
 * file, download copies it to the caller's path, delete removes it. The *InBackground calls run
 * on a worker thread and call back there.
 */
public class OSSFile {

    private static final ExecutorService WORKER = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "oss-standin");
            t.setDaemon(true);
            return t;
        }
    });

    private final OSSBucket bucket;
    private final String objectKey;
    private String uploadFilePath;
    private boolean checkMd5;

    public OSSFile(OSSBucket bucket, String objectKey) {
        this.bucket = bucket;
        this.objectKey = objectKey;
    }

    /** The store file of object key. */
    static File storeFile(String key) {
        String root = System.getProperty("oss.standin.dir",
                System.getProperty("java.io.tmpdir") + "/oss-standin");
        return new File(root, key);
    }

    /** Sets the local file the next upload sends. */
    public void setUploadFilePath(String localPath, String contentType) throws FileNotFoundException {
        if (localPath == null || !new File(localPath).isFile()) {
            throw new FileNotFoundException(localPath);
        }
        this.uploadFilePath = localPath;
    }

    /** The upload then checks that the stored bytes have the source's MD5. */
    public void enableUploadCheckMd5sum() {
        this.checkMd5 = true;
    }

    public void uploadInBackground(final SaveCallback callback) {
        final String source = uploadFilePath;
        final boolean md5 = checkMd5;
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                File target = storeFile(objectKey);
                File temp = tempFor(target);
                try {
                    if (source == null) {
                        throw new FileNotFoundException("no upload file set");
                    }
                    File src = new File(source);
                    final int total = (int) src.length();
                    byte[] sent = copy(src, temp, new Progress() {
                        @Override
                        public void onBytes(int done) {
                            callback.onProgress(objectKey, done, total);
                        }
                    });
                    if (md5 && !Arrays.equals(sent, md5Of(temp))) {
                        throw new IOException("MD5 mismatch");
                    }
                    if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                        throw new IOException("cannot store " + target);
                    }
                } catch (Exception e) {
                    temp.delete();
                    callback.onFailure(objectKey, new OSSException(String.valueOf(e.getMessage()), e));
                    return;
                }
                callback.onSuccess(objectKey);
            }
        });
    }

    public void downloadToInBackground(final String localPath, final GetFileCallback callback) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                File src = storeFile(objectKey);
                if (!src.isFile()) {
                    callback.onFailure(objectKey, new OSSException("NoSuchKey: " + objectKey));
                    return;
                }
                File target = new File(localPath);
                File temp = tempFor(target);
                try {
                    final int total = (int) src.length();
                    copy(src, temp, new Progress() {
                        @Override
                        public void onBytes(int done) {
                            callback.onProgress(objectKey, done, total);
                        }
                    });
                    if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                        throw new IOException("cannot write " + localPath);
                    }
                } catch (Exception e) {
                    temp.delete();
                    callback.onFailure(objectKey, new OSSException(String.valueOf(e.getMessage()), e));
                    return;
                }
                callback.onSuccess(objectKey, localPath);
            }
        });
    }

    /** Removes the object; a missing object is not an error. */
    public void delete() throws OSSException {
        File f = storeFile(objectKey);
        if (f.exists() && !f.delete()) {
            throw new OSSException("cannot delete " + objectKey);
        }
    }

    public void deleteInBackground(final DeleteCallback callback) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    delete();
                } catch (OSSException e) {
                    callback.onFailure(objectKey, e);
                    return;
                }
                callback.onSuccess(objectKey);
            }
        });
    }

    /** A temporary file next to target, unique so that parallel transfers do not mix. */
    private static File tempFor(File target) {
        return new File(target.getPath() + "." + Thread.currentThread().getId() + "."
                + System.nanoTime() + ".part");
    }

    private interface Progress {
        /** Bytes copied so far; called only once some bytes were copied. */
        void onBytes(int done);
    }

    /** Copies src to dst (creating dst's folder) and returns the MD5 of the bytes copied. */
    private static byte[] copy(File src, File dst, Progress progress) throws Exception {
        File dir = dst.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[64 * 1024];
                int done = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    done += n;
                    progress.onBytes(done);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return md.digest();
    }

    private static byte[] md5Of(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return md.digest();
    }
}
