/*
 * Builds a JustinProtocolLayer and gives it to an SspLayer; transform passes each incoming packet
 * to that SspLayer and returns its reply.
 */
package com.oblevex.justinmobile.obscured;

public class JustinStack implements PacketTransformer {

	private Logger log = LoggerFactory.getLogger(JustinStack.class);
	private JustinProtocolLayer protocol;
	private SspLayer layer;

	public JustinStack(StackListener transport, KeyProvider keyProvider) {
		log.info("Initializing JustinStack0100 layer");
		protocol = new JustinProtocolLayer(transport, keyProvider);
		layer = new SspLayer(protocol);
		log.info("JustinStack0100 layer initialized");
	}

	@Override
	public byte[] transform(byte[] bytes) {
		return layer.processPacket(bytes);
	}
}
