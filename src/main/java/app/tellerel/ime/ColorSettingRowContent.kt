/*
 * Builds a colour-picker panel whose values live in five MutableStates owned by the caller, who
 * reads the chosen colour from them. Three input paths write the same state. Tapping a palette
 * swatch goes through selectColor. Moving a slider sets that one HSV value, then applyHsv rewrites
 * the text. Typing stores trimmed text and, when it parses, updates all three HSV values. Every
 * path clears the error text, and the preview card redraws from HSV on each recomposition.
 */
package app.tellerel.ime

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own, so the panel's values survive only as long as the caller keeps the
 * same state objects.
 */
internal class ColorSettingRowContent(
    private val inputState: MutableState<String>,
    private val hueState: MutableState<Float>,
    private val saturationState: MutableState<Float>,
    private val brightnessState: MutableState<Float>,
    private val errorState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The panel is capped at 560dp tall and scrolls once the swatches, sliders and field
        // exceed that.
        Column(
            modifier = Modifier
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = "快捷颜色", style = MaterialTheme.typography.labelLarge)

            // Swatches are laid out six per row, and the last row may be shorter; for example, 14
            // colours give rows of 6, 6 and 2.
            CandidateColorPalette.colors.chunked(6).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The click lambda is remembered per swatch text, so it is rebuilt only when
                    // that swatch's colour string changes.
                    row.forEach { colorText ->
                        val onClick = remember(colorText) {
                            {
                                val color = parseHexColor(colorText)
                                // Text that is not in "#RRGGBB" or "#AARRGGBB" form gives null,
                                // and the tap then changes nothing.
                                if (color != null) {
                                    selectColor(
                                        hueState,
                                        saturationState,
                                        brightnessState,
                                        inputState,
                                        errorState,
                                        color,
                                    )
                                }
                            }
                        }
                        Card(
                            modifier = Modifier
                                .width(36.dp)
                                .height(32.dp)
                                .clickable(onClick = onClick),
                            colors = CardDefaults.cardColors(containerColor = Color(AndroidColor.parseColor(colorText))),
                        ) {}
                    }
                }
            }

            Text(text = "自由取色", style = MaterialTheme.typography.labelLarge)
            // Reads all three HSV states, so this preview follows slider moves and valid typed
            // colours alike.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color(
                        HsvColor.toArgb(hueState.value, saturationState.value, brightnessState.value),
                    ),
                ),
            ) {}

            // toInt truncates, so the label shows whole degrees, and 123.9 shows as 123°.
            Text(text = "色相 ${hueState.value.toInt()}°", style = MaterialTheme.typography.bodySmall)
            // The lambda captures only state objects, so reusing it across recompositions still
            // writes the current states.
            val onHueChange = remember(inputState) {
                { value: Float ->
                    hueState.value = value
                    applyHsv(
                        hue = hueState,
                        saturation = saturationState,
                        brightness = brightnessState,
                        inputText = inputState,
                        errorState = errorState,
                    )
                }
            }
            // 358 steps inside 0..359 give 360 stops, one per whole degree.
            Slider(
                value = hueState.value,
                onValueChange = onHueChange,
                valueRange = 0f..359f,
                steps = 358,
            )

            // The fraction is scaled and truncated, so 0.456 shows as 45%.
            Text(
                text = "饱和度 ${(saturationState.value * 100).toInt()}%",
                style = MaterialTheme.typography.bodySmall,
            )
            val onSaturationChange = remember(inputState) {
                { value: Float ->
                    saturationState.value = value
                    applyHsv(
                        hue = hueState,
                        saturation = saturationState,
                        brightness = brightnessState,
                        inputText = inputState,
                        errorState = errorState,
                    )
                }
            }
            Slider(
                value = saturationState.value,
                onValueChange = onSaturationChange,
                valueRange = 0f..1f,
            )

            Text(
                text = "明度 ${(brightnessState.value * 100).toInt()}%",
                style = MaterialTheme.typography.bodySmall,
            )
            val onBrightnessChange = remember(inputState) {
                { value: Float ->
                    brightnessState.value = value
                    applyHsv(
                        hue = hueState,
                        saturation = saturationState,
                        brightness = brightnessState,
                        inputText = inputState,
                        errorState = errorState,
                    )
                }
            }
            Slider(
                value = brightnessState.value,
                onValueChange = onBrightnessChange,
                valueRange = 0f..1f,
            )

            // A valid hex colour typed into the field is pushed back into the HSV state.
            val onColorTextChange = remember(inputState) {
                { value: String ->
                    inputState.value = value.trim()
                    // Each keystroke clears any earlier error before the new text is parsed.
                    errorState.value = ""
                    val color = parseHexColor(inputState.value)
                    // Partial or invalid text such as "#33" leaves the HSV states as they were, so
                    // the sliders and preview keep the last valid colour while the user types.
                    if (color != null) {
                        val hsv = HsvColor.fromArgb(color)
                        hueState.value = hsv.hue
                        saturationState.value = hsv.saturation
                        brightnessState.value = hsv.brightness
                    }
                }
            }

            OutlinedTextField(
                value = inputState.value,
                onValueChange = onColorTextChange,
                singleLine = true,
                label = { Text(text = "颜色") },
            )

            // The error line takes up space only when there is error text.
            if (errorState.value.isNotEmpty()) {
                Text(text = errorState.value, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/** "#RRGGBB" (opaque) or "#AARRGGBB", either case; anything else is null. */
internal fun parseHexColor(text: String): Int? {
    // A leading "#" and exactly 6 or 8 following characters are required, so "336699" and "#3366"
    // both give null.
    val digits = text.removePrefix("#").takeIf { text.startsWith("#") && it.length in setOf(6, 8) } ?: return null
    val value = digits.toLongOrNull(16) ?: return null
    // Six digits get full alpha ORed in, so "#336699" becomes 0xFF336699. Eight digits keep their
    // own alpha, and the toInt on the Long keeps the low 32 bits.
    return if (digits.length == 6) (0xFF000000L or value).toInt() else value.toInt()
}

/** A palette pick moves the sliders and writes the colour as "#RRGGBB". */
internal fun selectColor(
    hue: MutableState<Float>,
    saturation: MutableState<Float>,
    brightness: MutableState<Float>,
    input: MutableState<String>,
    error: MutableState<String>,
    color: Int,
) {
    val hsv = HsvColor.fromArgb(color)
    hue.value = hsv.hue
    saturation.value = hsv.saturation
    brightness.value = hsv.brightness
    // The mask drops alpha, so 0x80336699 is written as "#336699" even though the sliders came
    // from the full value.
    input.value = "#%06X".format(color and 0xFFFFFF)
    error.value = ""
}

/** A slider move writes the HSV colour into the text field. */
internal fun applyHsv(
    hue: MutableState<Float>,
    saturation: MutableState<Float>,
    brightness: MutableState<Float>,
    inputText: MutableState<String>,
    errorState: MutableState<String>,
) {
    // The text is rebuilt from HSV on every slider move and overwrites anything typed.
    inputText.value = HsvColor.toHex(hue.value, saturation.value, brightness.value)
    errorState.value = ""
}
