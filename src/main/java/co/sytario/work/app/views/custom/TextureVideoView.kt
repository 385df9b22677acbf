/*
 * Joins a MediaPlayer to the view's SurfaceTexture. setDataSource creates and prepares a player,
 * the surface callbacks attach or detach its output surface, and updateTextureViewSize rescales
 * the frame when preparation finishes, the video size changes or the view size changes. Requests
 * made before preparation wait in playRequested and startPosition until the prepared listener
 * applies them. The looping flag is stored, so it may be set before or after setDataSource.
 */
package co.sytario.work.app.views.custom

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

/**
 * Plays one video with a MediaPlayer, scaled to fill the view (centre-cropped). The player is
 * prepared in the background; play() and setCurrentPosition() called before that take effect once
 * it is ready. The player is released when the view leaves its window.
 */
class TextureVideoView(context: Context, attrs: AttributeSet?) : TextureView(context, attrs),
        TextureView.SurfaceTextureListener {

    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    /**
     * Set by play() and never cleared, so any player created later by setDataSource also starts as
     * soon as it is prepared.
     */
    private var playRequested = false
    private var loopingEnabled = false
    /**
     * Position in milliseconds to seek to on preparation; onDetachedFromWindow saves the last
     * position here, so a player created later resumes from it.
     */
    private var startPosition = 0

    // The last known position in milliseconds, 0 before playback.
    val mediaPlayerPosition: Int
        get() = if (prepared) mediaPlayer?.currentPosition ?: startPosition else startPosition

    init {
        surfaceTextureListener = this
    }

    fun setDataSource(context: Context, uri: Uri) {
        mediaPlayer?.release()
        prepared = false
        mediaPlayer = MediaPlayer().apply {
            setDataSource(context, uri)
            isLooping = loopingEnabled
            setOnPreparedListener {
                prepared = true
                seekTo(startPosition)
                updateTextureViewSize()
                if (playRequested) start()
            }
            setOnVideoSizeChangedListener { _, _, _ -> updateTextureViewSize() }
            // If the surface already exists, it is attached now; otherwise
            // onSurfaceTextureAvailable attaches it later.
            surfaceTexture?.let { setSurface(Surface(it)) }
            prepareAsync()
        }
    }

    fun setLooping(looping: Boolean) {
        loopingEnabled = looping
        mediaPlayer?.isLooping = loopingEnabled
    }

    fun setCurrentPosition(position: Int) {
        startPosition = position
        if (prepared) mediaPlayer?.seekTo(position)
    }

    fun play() {
        playRequested = true
        if (prepared) mediaPlayer?.start()
    }

    // Scales the video so it covers the whole view, keeping its aspect ratio.
    fun updateTextureViewSize() {
        val player = mediaPlayer ?: return
        if (!prepared) return
        val videoWidth = player.videoWidth.toFloat()
        val videoHeight = player.videoHeight.toFloat()
        // A zero size means the video or the layout is not yet known; the size-changed and
        // prepared callbacks call this again later.
        if (videoWidth == 0f || videoHeight == 0f || width == 0 || height == 0) return
        // For a 1920x1080 video in a 1080x1080 view, scale is max(0.5625, 1) = 1, so x is
        // stretched by 1920/1080 ≈ 1.78 and y by 1 about the centre, cropping the sides.
        val scale = maxOf(width / videoWidth, height / videoHeight)
        setTransform(Matrix().apply {
            setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f)
        })
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        mediaPlayer?.setSurface(Surface(surface))
        updateTextureViewSize()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        updateTextureViewSize()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        mediaPlayer?.setSurface(null)
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    override fun onDetachedFromWindow() {
        // The position is read before release, because mediaPlayerPosition needs the live,
        // prepared player.
        startPosition = mediaPlayerPosition
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
        super.onDetachedFromWindow()
    }
}
