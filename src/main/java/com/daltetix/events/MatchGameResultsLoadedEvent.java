/*
 * Marker type with no fields; its class alone carries the meaning.
 */
package com.daltetix.events;

public class MatchGameResultsLoadedEvent {
}
