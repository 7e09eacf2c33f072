/*
 * Stand-in for the app's bundled FFmpeg library (libffmpeg.so), which the repository lacks.
 * MediaMuxer and MediaProcess load it before libvpaimedia; here it only links Debian's FFmpeg
 * libraries, which do the work.
 */
#include <libavformat/avformat.h>

const char *vpai_ffmpeg_version(void) {
    return av_version_info();
}
