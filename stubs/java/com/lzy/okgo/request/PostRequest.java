/*
 * Stand-in for OkGo's POST request (see com.lzy.okgo.OkGo): text params make a form body; a file
 * param makes the body multipart, and its upload progress reaches the callback.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request buildRequest() {
        RequestBody body;
        if (mFiles.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                multipart.addFormDataPart(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, File> e : mFiles.entrySet()) {
                multipart.addFormDataPart(e.getKey(), e.getValue().getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), e.getValue()));
            }
            body = new ProgressBody(multipart.build(), mCallback);
        }
        return new okhttp3.Request.Builder().url(mUrl).post(body).build();
    }

    /** Counts the bytes written and reports them on the main thread. */
    private static final class ProgressBody extends RequestBody {
        private final RequestBody mDelegate;
        private final AbsCallback<?> mCallback;

        ProgressBody(RequestBody delegate, AbsCallback<?> callback) {
            mDelegate = delegate;
            mCallback = callback;
        }

        @Override
        public MediaType contentType() {
            return mDelegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return mDelegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long mWritten;

                @Override
                public void write(okio.Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    mWritten += byteCount;
                    final Progress progress = new Progress();
                    progress.currentSize = mWritten;
                    progress.totalSize = total;
                    progress.fraction = total > 0 ? (float) mWritten / total : 0;
                    OkGo.getInstance().getDelivery().post(() -> mCallback.uploadProgress(progress));
                }
            });
            mDelegate.writeTo(counting);
            counting.flush();
        }
    }
}
