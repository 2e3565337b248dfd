package com.oblevex.justinmobile.obscured;

/**
 * Turns an incoming packet into the packet to send back.
 */
public interface PacketTransformer {

    byte[] transform(byte[] input);

}
