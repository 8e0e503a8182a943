package org.zaldatec.seal.sdk.pdfviewer.event;

/**
 * Posted on LiveEventBus under "SignPictureEvent" once the signature picture (sign.png under the
 * sign root) has been set.
 */
public class SignPictureEvent {
}
