/*
 * Subclasses com.obnomex.swmh.FCMIntentService without adding or overriding any members.
 */
package de.tortador.pnpdigital;

public class FCMIntentService extends com.obnomex.swmh.FCMIntentService {

}
