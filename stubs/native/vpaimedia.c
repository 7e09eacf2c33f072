/*
 * Stand-in for the app's native media library (libvpaimedia.so), which the repository lacks:
 * the JNI side of com.pelvevan.vpailib.mediarecorder.MediaMuxer and of
 * com.pelvevan.vpai.VrPlayer.MediaProcess, doing their work through Debian's FFmpeg libraries.
 *
 * MediaMuxer: format 1 is MP4; codec 0 is H.264 (Annex B frames, passed through), 1 is AAC
 * (ADTS or raw frames). The header is written at the first video key frame, whose SPS and PPS
 * become the track's configuration; frames before it are dropped. Times are microseconds.
 *
 * MediaProcess: CONVERT (1) copies the input's streams into the output file, within the clip
 * (start and duration in ms), without re-encoding, reporting the percent done; THUMBNAIL (2)
 * decodes the first video frame at or after the given time and hands its ARGB pixels back.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

/* ---------------- MediaMuxer ---------------- */

typedef struct {
    int format;
    char *path;
    int has_video, has_audio;
    int width, height, video_bitrate, frame_rate;
    int sample_rate, channels;
    AVFormatContext *oc;
    AVStream *video, *audio;
    int header_written;
} Muxer;

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

JNIEXPORT jlong JNICALL Java_com_pelvevan_vpailib_mediarecorder_MediaMuxer_MuxerInit(JNIEnv *env, jobject thiz, jint format) {
    Muxer *m = calloc(1, sizeof(Muxer));
    m->format = format;
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL Java_com_pelvevan_vpailib_mediarecorder_MediaMuxer_MuxerSetOutput(JNIEnv *env, jobject thiz, jlong h, jstring path) {
    Muxer *m = (Muxer *) (intptr_t) h;
    free(m->path);
    m->path = dup_jstring(env, path);
}

JNIEXPORT void JNICALL Java_com_pelvevan_vpailib_mediarecorder_MediaMuxer_MuxerConfigVideo(JNIEnv *env, jobject thiz, jlong h,
        jint codec, jint width, jint height, jint bitrate, jint fps) {
    Muxer *m = (Muxer *) (intptr_t) h;
    m->has_video = codec == 0;
    m->width = width;
    m->height = height;
    m->video_bitrate = bitrate;
    m->frame_rate = fps > 0 ? fps : 25;
}

JNIEXPORT void JNICALL Java_com_pelvevan_vpailib_mediarecorder_MediaMuxer_MuxerConfigAudio(JNIEnv *env, jobject thiz, jlong h,
        jint codec, jint sample_rate, jint channels) {
    Muxer *m = (Muxer *) (intptr_t) h;
    m->has_audio = codec == 1;
    m->sample_rate = sample_rate;
    m->channels = channels;
}

/* 0 when the output can be made; the header follows with the first key frame. */
JNIEXPORT jint JNICALL Java_com_pelvevan_vpailib_mediarecorder_MediaMuxer_MuxerStart(JNIEnv *env, jobject thiz, jlong h) {
    Muxer *m = (Muxer *) (intptr_t) h;
    if (m->path == NULL || !m->has_video || m->format != 1) return -1;
    if (avformat_alloc_output_context2(&m->oc, NULL, "mp4", m->path) < 0) return -1;
    m->video = avformat_new_stream(m->oc, NULL);
    m->video->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
    m->video->codecpar->codec_id = AV_CODEC_ID_H264;
    m->video->codecpar->width = m->width;
    m->video->codecpar->height = m->height;
    m->video->codecpar->bit_rate = m->video_bitrate;
    m->video->time_base = (AVRational) {1, 1000000};
    if (m->has_audio) {
        m->audio = avformat_new_stream(m->oc, NULL);
        m->audio->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
        m->audio->codecpar->codec_id = AV_CODEC_ID_AAC;
        m->audio->codecpar->sample_rate = m->sample_rate;
        av_channel_layout_default(&m->audio->codecpar->ch_layout, m->channels);
        m->audio->time_base = (AVRational) {1, 1000000};
    }
    if (avio_open(&m->oc->pb, m->path, AVIO_FLAG_WRITE) < 0) {
        avformat_free_context(m->oc);
        m->oc = NULL;
        return -1;
    }
    return 0;
}

/* The SPS and PPS (with their start codes) of an Annex B frame, as the track's configuration. */
static int take_parameter_sets(Muxer *m, const uint8_t *d, int len) {
    uint8_t *out = av_malloc(len + AV_INPUT_BUFFER_PADDING_SIZE);
    int out_len = 0;
    for (int i = 0; i + 4 < len; i++) {
        if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
            int type = d[i + 3] & 0x1f;
            int end = i + 3;
            while (end + 3 <= len && !(d[end] == 0 && d[end + 1] == 0 && (d[end + 2] == 1 || (end + 3 < len && d[end + 2] == 0 && d[end + 3] == 1)))) end++;
            if (end + 3 > len) end = len;
            if (type == 7 || type == 8) {
                out[out_len++] = 0; out[out_len++] = 0; out[out_len++] = 0; out[out_len++] = 1;
                memcpy(out + out_len, d + i + 3, end - (i + 3));
                out_len += end - (i + 3);
            }
            i = end - 1;
        }
    }
    if (out_len == 0) {
        av_free(out);
        return 0;
    }
    memset(out + out_len, 0, AV_INPUT_BUFFER_PADDING_SIZE);
    m->video->codecpar->extradata = out;
    m->video->codecpar->extradata_size = out_len;
    return 1;
}

JNIEXPORT void JNICALL Java_com_pelvevan_vpailib_mediarecorder_MediaMuxer_MuxerWriteEncodedData(JNIEnv *env, jobject thiz, jlong h,
        jint track, jlong pts, jbyteArray buffer, jint len, jint frame_type) {
    Muxer *m = (Muxer *) (intptr_t) h;
    if (m->oc == NULL || len <= 0) return;
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    const uint8_t *d = (const uint8_t *) bytes;
    AVStream *st = track == 0 ? m->video : m->audio;
    if (!m->header_written) {
        if (track == 0 && frame_type == 1 && take_parameter_sets(m, d, len)
                && avformat_write_header(m->oc, NULL) >= 0) {
            m->header_written = 1;
        }
    }
    if (m->header_written && st != NULL) {
        int skip = 0;
        if (track == 1 && len > 7 && d[0] == 0xff && (d[1] & 0xf0) == 0xf0) skip = (d[1] & 1) ? 7 : 9;
        AVPacket *pkt = av_packet_alloc();
        if (av_new_packet(pkt, len - skip) == 0) {
            memcpy(pkt->data, d + skip, len - skip);
            pkt->stream_index = st->index;
            pkt->pts = pkt->dts = av_rescale_q(pts, (AVRational) {1, 1000000}, st->time_base);
            if (frame_type == 1 || track == 1) pkt->flags |= AV_PKT_FLAG_KEY;
            av_interleaved_write_frame(m->oc, pkt);
        }
        av_packet_free(&pkt);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_pelvevan_vpailib_mediarecorder_MediaMuxer_MuxerStop(JNIEnv *env, jobject thiz, jlong h) {
    Muxer *m = (Muxer *) (intptr_t) h;
    if (m->oc == NULL) return;
    if (m->header_written) av_write_trailer(m->oc);
    avio_closep(&m->oc->pb);
    avformat_free_context(m->oc);
    m->oc = NULL;
}

JNIEXPORT void JNICALL Java_com_pelvevan_vpailib_mediarecorder_MediaMuxer_MuxerRelease(JNIEnv *env, jobject thiz, jlong h) {
    Muxer *m = (Muxer *) (intptr_t) h;
    free(m->path);
    free(m);
}

/* ---------------- MediaProcess ---------------- */

typedef struct {
    int process;
    char *input, *output, *audio_file;
    int width, height, copy_audio, clip_start, clip_duration, thumb_pts;
    volatile int stop;
    FILE *written;
    char written_path[64];
} Process;

/* Each MediaProcess object's native state, found by the object itself (it has no handle field). */
#define MAX_PROCESSES 64
static struct { jweak owner; Process *p; } processes[MAX_PROCESSES];

static Process *get_process(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < MAX_PROCESSES; i++) {
        if (processes[i].p && (*env)->IsSameObject(env, processes[i].owner, thiz)) return processes[i].p;
    }
    return NULL;
}

static void callback(JNIEnv *env, jobject thiz, int type, int val, int ext, jobject obj) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    jmethodID cb = (*env)->GetMethodID(env, c, "nativeCallback", "(IIILjava/lang/Object;)V");
    (*env)->CallVoidMethod(env, thiz, cb, type, val, ext, obj);
}

JNIEXPORT void JNICALL Java_com_pelvevan_vpai_VrPlayer_MediaProcess_create(JNIEnv *env, jobject thiz, jint process) {
    for (int i = 0; i < MAX_PROCESSES; i++) {
        if (processes[i].p == NULL) {
            Process *p = calloc(1, sizeof(Process));
            p->process = process;
            p->copy_audio = 1;
            p->clip_duration = -1;
            processes[i].owner = (*env)->NewWeakGlobalRef(env, thiz);
            processes[i].p = p;
            return;
        }
    }
}

JNIEXPORT void JNICALL Java_com_pelvevan_vpai_VrPlayer_MediaProcess_destroy(JNIEnv *env, jobject thiz) {
    Process *p = get_process(env, thiz);
    if (p == NULL) return;
    if (p->written) fclose(p->written);
    free(p->input); free(p->output); free(p->audio_file);
    for (int i = 0; i < MAX_PROCESSES; i++) {
        if (processes[i].p == p) {
            (*env)->DeleteWeakGlobalRef(env, processes[i].owner);
            processes[i].p = NULL;
        }
    }
    free(p);
}

JNIEXPORT jint JNICALL Java_com_pelvevan_vpai_VrPlayer_MediaProcess_setInputFile(JNIEnv *env, jobject thiz, jstring f) {
    Process *p = get_process(env, thiz);
    if (p == NULL) return -1;
    free(p->input);
    p->input = dup_jstring(env, f);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvevan_vpai_VrPlayer_MediaProcess_setOutFile(JNIEnv *env, jobject thiz, jstring f) {
    Process *p = get_process(env, thiz);
    free(p->output);
    p->output = dup_jstring(env, f);
    return 0;
}

/* Kept for a conversion that scales; the stream copy made here keeps the input's size. */
JNIEXPORT jint JNICALL Java_com_pelvevan_vpai_VrPlayer_MediaProcess_setOutResolution(JNIEnv *env, jobject thiz, jint w, jint h) {
    Process *p = get_process(env, thiz);
    p->width = w;
    p->height = h;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvevan_vpai_VrPlayer_MediaProcess_setOutAudio(JNIEnv *env, jobject thiz, jboolean copy, jstring file, jint track, jint volume) {
    Process *p = get_process(env, thiz);
    p->copy_audio = copy;
    free(p->audio_file);
    p->audio_file = dup_jstring(env, file);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvevan_vpai_VrPlayer_MediaProcess_setOutClip(JNIEnv *env, jobject thiz, jint start, jint duration) {
    Process *p = get_process(env, thiz);
    p->clip_start = start;
    p->clip_duration = duration;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvevan_vpai_VrPlayer_MediaProcess_setThumbnailInfo(JNIEnv *env, jobject thiz, jint type, jint pts) {
    Process *p = get_process(env, thiz);
    p->thumb_pts = pts;
    return 0;
}

/* Bytes written here become the input when no input file is set. */
JNIEXPORT jint JNICALL Java_com_pelvevan_vpai_VrPlayer_MediaProcess_writeInput(JNIEnv *env, jobject thiz, jbyteArray data, jint offset, jint size) {
    Process *p = get_process(env, thiz);
    if (p->written == NULL) {
        snprintf(p->written_path, sizeof(p->written_path), "/tmp/vpaimedia-%p.in", (void *) p);
        p->written = fopen(p->written_path, "wb");
        if (p->written == NULL) return -1;
    }
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    size_t n = fwrite(b + offset, 1, size, p->written);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return (jint) n;
}

static int convert(JNIEnv *env, jobject thiz, Process *p, const char *in) {
    AVFormatContext *ic = NULL, *oc = NULL;
    int map[64];
    int ret = -1;
    if (p->output == NULL || avformat_open_input(&ic, in, NULL, NULL) < 0) return -1;
    if (avformat_find_stream_info(ic, NULL) < 0) goto end;
    if (avformat_alloc_output_context2(&oc, NULL, NULL, p->output) < 0) goto end;
    for (unsigned i = 0; i < ic->nb_streams && i < 64; i++) {
        AVCodecParameters *par = ic->streams[i]->codecpar;
        map[i] = -1;
        if (par->codec_type == AVMEDIA_TYPE_VIDEO || (par->codec_type == AVMEDIA_TYPE_AUDIO && p->copy_audio)) {
            AVStream *o = avformat_new_stream(oc, NULL);
            avcodec_parameters_copy(o->codecpar, par);
            o->codecpar->codec_tag = 0;
            o->time_base = ic->streams[i]->time_base;
            map[i] = o->index;
        }
    }
    if (avio_open(&oc->pb, p->output, AVIO_FLAG_WRITE) < 0 || avformat_write_header(oc, NULL) < 0) goto end;
    int64_t start = (int64_t) p->clip_start * 1000, end_us = p->clip_duration >= 0 ? start + (int64_t) p->clip_duration * 1000 : INT64_MAX;
    int64_t total = ic->duration > 0 ? ic->duration : 1;
    int last = -1;
    AVPacket *pkt = av_packet_alloc();
    while (!p->stop && av_read_frame(ic, pkt) >= 0) {
        AVStream *s = ic->streams[pkt->stream_index];
        int64_t t = pkt->pts == AV_NOPTS_VALUE ? 0 : av_rescale_q(pkt->pts, s->time_base, AV_TIME_BASE_Q);
        if (pkt->stream_index < 64 && map[pkt->stream_index] >= 0 && t >= start && t < end_us) {
            AVStream *o = oc->streams[map[pkt->stream_index]];
            int64_t shift = av_rescale_q(start, AV_TIME_BASE_Q, s->time_base);
            if (pkt->pts != AV_NOPTS_VALUE) pkt->pts -= shift;
            if (pkt->dts != AV_NOPTS_VALUE) pkt->dts -= shift;
            av_packet_rescale_ts(pkt, s->time_base, o->time_base);
            pkt->stream_index = o->index;
            av_interleaved_write_frame(oc, pkt);
            int percent = (int) (100 * (t - start) / (end_us == INT64_MAX ? total : end_us - start));
            if (percent > last && percent <= 100) {
                last = percent;
                callback(env, thiz, 1, percent, 0, NULL);
            }
        }
        av_packet_unref(pkt);
    }
    av_packet_free(&pkt);
    av_write_trailer(oc);
    callback(env, thiz, 1, 100, 0, NULL);
    ret = 0;
end:
    if (oc) {
        if (oc->pb) avio_closep(&oc->pb);
        avformat_free_context(oc);
    }
    avformat_close_input(&ic);
    return ret;
}

static int thumbnail(JNIEnv *env, jobject thiz, Process *p, const char *in) {
    AVFormatContext *ic = NULL;
    AVCodecContext *dec = NULL;
    int ret = -1;
    if (avformat_open_input(&ic, in, NULL, NULL) < 0) return -1;
    if (avformat_find_stream_info(ic, NULL) < 0) goto end;
    int vi = av_find_best_stream(ic, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    if (vi < 0) goto end;
    const AVCodec *codec = avcodec_find_decoder(ic->streams[vi]->codecpar->codec_id);
    if (codec == NULL) goto end;
    dec = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(dec, ic->streams[vi]->codecpar);
    if (avcodec_open2(dec, codec, NULL) < 0) goto end;
    if (p->thumb_pts > 0) av_seek_frame(ic, -1, (int64_t) p->thumb_pts * 1000, AVSEEK_FLAG_BACKWARD);
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    int64_t want = (int64_t) p->thumb_pts * 1000;
    int eof = 0;
    while (ret != 0 && !eof) {
        /* at the end of the file the decoder is drained of the frames it still holds */
        eof = av_read_frame(ic, pkt) < 0;
        if ((eof || pkt->stream_index == vi) && avcodec_send_packet(dec, eof ? NULL : pkt) >= 0) {
            while (ret != 0 && avcodec_receive_frame(dec, frame) == 0) {
                int64_t t = frame->best_effort_timestamp == AV_NOPTS_VALUE ? want
                        : av_rescale_q(frame->best_effort_timestamp, ic->streams[vi]->time_base, AV_TIME_BASE_Q);
                if (t < want) continue;
                int w = frame->width, h = frame->height;
                struct SwsContext *sws = sws_getContext(w, h, frame->format, w, h, AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
                jintArray pixels = (*env)->NewIntArray(env, w * h);
                jint *dst = (*env)->GetIntArrayElements(env, pixels, NULL);
                uint8_t *planes[4] = {(uint8_t *) dst};
                int strides[4] = {w * 4};
                sws_scale(sws, (const uint8_t *const *) frame->data, frame->linesize, 0, h, planes, strides);
                (*env)->ReleaseIntArrayElements(env, pixels, dst, 0);
                sws_freeContext(sws);
                callback(env, thiz, 2, 0, (h << 16) | w, pixels);
                ret = 0;
            }
        }
        av_packet_unref(pkt);
    }
    av_frame_free(&frame);
    av_packet_free(&pkt);
end:
    avcodec_free_context(&dec);
    avformat_close_input(&ic);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_pelvevan_vpai_VrPlayer_MediaProcess_start(JNIEnv *env, jobject thiz) {
    Process *p = get_process(env, thiz);
    if (p == NULL) return -1;
    const char *in = p->input;
    if (in == NULL && p->written != NULL) {
        fflush(p->written);
        in = p->written_path;
    }
    if (in == NULL) return -1;
    p->stop = 0;
    return p->process == 2 ? thumbnail(env, thiz, p, in) : convert(env, thiz, p, in);
}

JNIEXPORT jint JNICALL Java_com_pelvevan_vpai_VrPlayer_MediaProcess_stop(JNIEnv *env, jobject thiz) {
    Process *p = get_process(env, thiz);
    if (p) p->stop = 1;
    return 0;
}
