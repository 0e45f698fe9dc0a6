/*
 * Extends the push SDK's PushService unchanged, giving the app its own subclass of that service.
 */
package org.teltarel.otaku.service;

public class PushService extends com.igexin.sdk.PushService {}
