/*
 * Plays one key sound per call. The SYSTEM style is handed to AudioManager's standard keypress
 * effect at the requested gain. Every other style is synthesized into a mono 16-bit PCM decaying
 * sine and paired with a streaming AudioTrack that is cached per style. Later plays reuse that
 * track: they set its volume, write the whole buffer and stop it. release frees every cached track
 * and empties the map, and the next play builds fresh tracks on demand.
 */
package app.tellerel.ime

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * 按键音播放：SYSTEM 交给系统按键音，其余样式播放合成的短音（每种样式一条 AudioTrack，
 * 用到时才合成）。用完须 release。
 */
class KeySoundPlayer(context: Context) {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Each entry keeps a track together with the samples it was sized for, so a reused track's
     * buffer always holds the full sound.
     */
    private val tracks = HashMap<KeySoundStyle, Pair<AudioTrack, ShortArray>>()

    /** 按 [styleId] 的样式、以 0-100 的 [volume] 播放一次按键音。 */
    fun play(styleId: String, volume: Int) {
        // Volume is clamped before scaling: 150 gives gain 1.0 and 35 gives 0.35.
        val gain = volume.coerceIn(0, 100) / 100f
        val style = KeySoundStyle.fromId(styleId)
        if (style == KeySoundStyle.SYSTEM) {
            audio.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, gain)
            return
        }
        // Synthesis and track creation happen only on a style's first play; after that the cached
        // pair is reused until release.
        val (track, samples) = tracks.getOrPut(style) { synthesize(style).let { build(it) to it } }
        track.setVolume(gain)
        // The buffer holds the whole sound, so write returns at once; stop lets it play out.
        track.play()
        track.write(samples, 0, samples.size)
        track.stop()
    }

    fun release() {
        tracks.values.forEach { it.first.release() }
        tracks.clear()
    }

    /**
     * The buffer holds at least the whole sound in bytes (two per 16-bit sample) and never less
     * than the platform minimum; CLICK's 529 samples ask for 1058 bytes.
     */
    private fun build(samples: ShortArray): AudioTrack =
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(
                maxOf(
                    samples.size * 2,
                    AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                ),
            )
            .build()

    /** CLICK：12 毫秒、2.4 kHz、衰减很快；SOFT：40 毫秒、700 Hz、衰减较缓。 */
    private fun synthesize(style: KeySoundStyle): ShortArray {
        // Any style other than SOFT takes the bright, fast-decaying tone; SYSTEM never gets here
        // because play returns before synthesis.
        val (frequency, millis, decay) = when (style) {
            KeySoundStyle.SOFT -> Triple(700.0, 40, 90.0)
            else -> Triple(2400.0, 12, 400.0)
        }
        // Integer math truncates: CLICK gives 44100 × 12 / 1000 = 529 samples, and SOFT gives
        // 1764.
        val count = SAMPLE_RATE * millis / 1000
        // Each sample is the sine times an exponential envelope times 0.8 of full scale, so the
        // peak stays below clipping; CLICK ends at about exp(-4.8) ≈ 0.008 of its start.
        return ShortArray(count) { i ->
            val t = i.toDouble() / SAMPLE_RATE
            (sin(2 * PI * frequency * t) * exp(-decay * t) * 0.8 * Short.MAX_VALUE).toInt().toShort()
        }
    }

    private companion object {
        const val SAMPLE_RATE = 44100
    }
}
