// Stand-in for tv.danmaku.ijk.media.exo2.Exo2PlayerManager (GSYVideoPlayer exo2 module, not served here): only named as a class.
package tv.danmaku.ijk.media.exo2;

public class Exo2PlayerManager {
}
