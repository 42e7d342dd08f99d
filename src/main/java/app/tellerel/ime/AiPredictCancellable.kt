/*
 * Lets the controller stop a prediction request it has started.
 */
package app.tellerel.ime

interface AiPredictCancellable { fun cancel() }
