/*
 * Lifecycle states: two settled ones, STARTED and STOPPED, and two transitional ones.
 */
package cn.com.drabevia.adps;

public enum AdpsState {
	STARTED,STARTING,STOPPED,STOPPING
}
