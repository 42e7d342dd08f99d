/*
 * Exposes KeyboardView.candidateKeyTextWidth as a one-argument function, passing the text straight
 * through.
 */
package app.tellerel.ime

internal class CandidateKeyTextWidthFunction(private val owner: KeyboardView) : Function1<String, Float> {
    override fun invoke(text: String): Float = owner.candidateKeyTextWidth(text)
}
