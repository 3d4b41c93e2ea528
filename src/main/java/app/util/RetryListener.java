/*
 * Single-callback interface; implementers choose what happens once no attempt remains.
 */
package app.util;

/**
 * Told by CandidateClient when every attempt of a request has timed out.
 */
public interface RetryListener {
    void onRetriesExhausted();
}
