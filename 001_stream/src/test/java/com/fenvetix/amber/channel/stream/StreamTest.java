/*
 * Tests the stream channel's transforms and payload resolvers on in-memory streams. It covers
 * length headers, length-framed reads, root-tag reads, analogous XML, JSON, and writing context
 * variables through StreamPayloadInterceptor. It also covers element-definition transforms wired
 * in a Spring context, where the process picks the message layout. Tests that bind a
 * ChannelContext rely on unbind to clear it afterwards.
 */
package com.fenvetix.amber.channel.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetix.amber.Module;
import com.fenvetix.amber.channel.ChannelContext;
import com.fenvetix.amber.channel.ChannelContexts;
import com.fenvetix.amber.channel.Request;
import com.fenvetix.amber.channel.Response;
import com.fenvetix.amber.core.Process;
import com.fenvetix.amber.core.impl.DefaultContext;
import com.fenvetix.amber.support.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class StreamTest {

	/**
	 * Every expected string is UTF-8 ASCII, so byte counts equal character counts in the length
	 * assertions below.
	 */
	static byte[] bytes(String s) throws Exception {
		return s.getBytes("UTF-8");
	}

	static Request request(String s) throws Exception {
		return new Request(new ByteArrayInputStream(bytes(s)));
	}

	/**
	 * Clears the thread-bound channel context so that one test's binding cannot reach the next.
	 */
	@AfterEach
	void unbind() {
		ChannelContexts.setContext(null);
	}

	@Test
	void lengthHead() throws Exception {
		LengthEncoder encoder = new LengthEncoder();
		encoder.setHeadLength(4);
		// With head length 4, the body length 5 is written as four zero-padded decimal digits in
		// front of the body.
		assertEquals("0005hello", new String((byte[]) encoder.transform(bytes("hello"), null), "UTF-8"));
		encoder.setHeadInclude(true);
		// Once headInclude is on, the header counts itself: 5 body bytes plus 4 head bytes gives
		// 0009.
		assertEquals("0009hello", new String((byte[]) encoder.transform(bytes("hello"), null), "UTF-8"));
		LengthDecoder decoder = new LengthDecoder();
		decoder.setHeadLength(4);
		// The decoder strips the four-character head and returns only the body.
		assertEquals("hello", new String((byte[]) decoder.transform(bytes("0005hello"), null), "UTF-8"));
		// The decoder refuses a String input.
		assertFalse(decoder.support("text"));
	}

	@Test
	void lengthFramedRead() throws Exception {
		LengthPayloadResolver resolver = new LengthPayloadResolver();
		resolver.setLengthSize(4);
		// Four ASCII length digits give a body of 5. The returned frame keeps its header and stops
		// before NEXT.
		assertEquals("0005hello", new String(resolver.resolve(request("0005helloNEXT")), "UTF-8"));
		// binary length after a two-byte tag, counting itself (additive -2)
		resolver.setLengthOffset(2);
		resolver.setLengthSize(2);
		resolver.setLengthAddtive(-2);
		resolver.setNumberConverter(new ByteLengthConvert());
		// The length field sits at offset 2 and reads as the binary value 0,5 = 5. The additive -2
		// leaves 3 body bytes, so offset 2 + size 2 + 3 = 7 bytes are returned and 'z' is left
		// out.
		byte[] framed = { 'T', 'G', 0, 5, 'a', 'b', 'c', 'z' };
		assertArrayEquals(Arrays.copyOf(framed, 7), resolver.resolve(new Request(new ByteArrayInputStream(framed))));
		// A Request built from a String instead of a stream is not supported.
		assertFalse(resolver.support(new Request("not a stream")));
	}

	@Test
	void rootTagRead() throws Exception {
		RootTagPayloadResolver resolver = new RootTagPayloadResolver();
		resolver.setRootTagName("msg");
		// Lines come back joined with CRLF, and the read ends with the line that closes msg, so
		// rest is excluded.
		assertEquals("<?xml version=\"1.0\"?>\r\n<msg><a>1</a></msg>\r\n",
				new String(resolver.resolve(request("<?xml version=\"1.0\"?>\n<msg><a>1</a></msg>\nrest\n")), "UTF-8"));
		// a root tag on its own line does not end the read
		resolver.setRootTagName("req");
		// The read goes on past the bare <req> line until the </req> line. Indentation inside is
		// kept.
		assertEquals("<?xml version=\"1.0\"?>\r\n<req>\r\n  <id>42</id>\r\n</req>\r\n",
				new String(resolver.resolve(request("<?xml version=\"1.0\"?>\n<req>\n  <id>42</id>\n</req>\nrest\n")), "UTF-8"));
	}

	@Test
	void analogousXml() throws Exception {
		AnalogousXMLEncoder encoder = new AnalogousXMLEncoder();
		encoder.setRootTag("msg");
		encoder.setHeadLength(4);
		// The encoder drops the msg root tags and prefixes the inner length: <a>1</a> is 8
		// characters, giving 0008. The decoder puts the tags back.
		assertEquals("0008<a>1</a>", new String((byte[]) encoder.transform(bytes("<msg><a>1</a></msg>"), null), "UTF-8"));
		AnalogousXMLDecoder decoder = new AnalogousXMLDecoder();
		decoder.setRootTag("msg");
		decoder.setHeadLength(4);
		assertEquals("<msg><a>1</a></msg>", new String((byte[]) decoder.transform(bytes("0008<a>1</a>"), null), "UTF-8"));
	}

	@Test
	void json() throws Exception {
		// Insertion order is fixed so that the JSON field order can be compared as a string.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("code", "T1");
		map.put("amount", 12);
		byte[] json = (byte[]) new JsonEncoder().transform(map, null);
		assertEquals("{\"code\":\"T1\",\"amount\":12}", new String(json, "UTF-8"));
		JsonDecoder decoder = new JsonDecoder();
		// The decoder accepts byte arrays, Strings and InputStreams. Each yields a map equal to
		// the original, with amount as Integer 12.
		assertEquals(map, decoder.transform(json, null));
		assertEquals(map, decoder.transform(new String(json, "UTF-8"), null));
		assertEquals(map, decoder.transform(new ByteArrayInputStream(json), null));
	}

	@Test
	void responseWriteAndVariableOutput() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DefaultContext context = new DefaultContext();
		// Whatever the interceptor writes to the response ends up in out.
		ChannelContext channel = new ChannelContext(context, null, new Response(out));
		ChannelContexts.setContext(channel);
		context.setVariable("reply", bytes("ready"));
		// The variable none is never set and contributes nothing. Only reply's bytes appear in the
		// output.
		VariableStreamEncoder variables = new VariableStreamEncoder(new String[] { "none", "reply" });
		LengthEncoder length = new LengthEncoder();
		length.setHeadLength(4);
		StreamPayloadInterceptor<Object> interceptor = new StreamPayloadInterceptor<Object>();
		// The transforms run in list order: the variable bytes are produced first, then the length
		// header is added.
		interceptor.setTransforms(Arrays.asList(variables, length));
		// The payload argument does not reach the output. The result 0005ready comes only from the
		// reply variable plus its 4-digit length head.
		interceptor.intercept("ignored", channel);
		assertEquals("0005ready", out.toString("UTF-8"));
		// Checks that no variable under this name is left in the context after intercept.
		assertNull(context.getVariable("x___reserved___"));
		context.setVariable("reply", null);
		// With reply cleared, support is checked again, this time expected to be false.
		assertFalse(variables.support(null));
	}

	@Test
	void elementTransforms() throws Exception {
		GenericApplicationContext spring = new GenericApplicationContext();
		spring.registerBean("decoder", TransformDecoder.class, () -> new TransformDecoder("fixed:msg/main.def"));
		spring.registerBean("encoder", TransformEncoder.class, () -> new TransformEncoder("fixed:msg/main.def"));
		spring.registerBean("moduleElements", ModuleElementFactory.class, () -> new ModuleElementFactory("fixed:x"));
		// The beans are only available after refresh. All three are built by their suppliers with
		// fixed: resource names.
		spring.refresh();
		TransformDecoder decoder = spring.getBean(TransformDecoder.class);
		TransformEncoder encoder = spring.getBean(TransformEncoder.class);

		// a static module: the body element comes from the Spring resources
		Utils.registerProcess(new Process("TX0001", new Module(false, getClass().getClassLoader())));
		DefaultContext known = new DefaultContext();
		ChannelContexts.setContext(new ChannelContext(known, null, null));
		// The process is bound before encoding, so the encoder uses TX0001's layout.
		Utils.setProcess(ChannelContexts.getContext(), "TX0001");
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("TransCode", "TX0001");
		message.put("Name", "alice");
		byte[] encoded = (byte[]) encoder.transform(message, known);
		// TransCode fills 6 characters and Name is padded to 8 (alice plus 3 spaces), 14 in all.
		// Decoding returns the map equal to the original, so the padding is removed.
		assertEquals("TX0001alice   ", new String(encoded, "UTF-8"));
		assertEquals(message, decoder.transform(encoded, known));

		// no process yet: the decoded TransCode picks the process, whose dynamic module has its own body
		URL moduleDir = getClass().getClassLoader().getResource("module/");
		// A null parent means this loader sees only the module directory and the bootstrap
		// classes, so the module gets its own definitions.
		Module module = new Module(true, new URLClassLoader(new URL[] { moduleDir }, null));
		Utils.registerProcess(new Process("TX0002", module));
		DefaultContext fresh = new DefaultContext();
		ChannelContexts.setContext(new ChannelContext(fresh, null, null));
		@SuppressWarnings("unchecked")
		Map<String, Object> decoded = (Map<String, Object>) decoder.transform(bytes("TX0002000150CNY"), fresh);
		assertEquals("000150", decoded.get("Amount"));
		assertEquals("CNY", decoded.get("Currency"));
		// Decoding itself chose the process from the decoded TransCode and stored TransCode in the
		// model.
		assertEquals("TX0002", fresh.getProcessId());
		assertEquals("TX0002", fresh.getModel("TransCode"));
		// Resolving the dynamic module's layout left an ElementFactory bean in that module.
		assertTrue(module.getBean(com.fenvetix.amber.transform.ElementFactory.class) != null);

		ModuleElementFactory moduleElements = spring.getBean(ModuleElementFactory.class);
		// An unknown definition name yields null, not an exception.
		assertNull(moduleElements.getElement("msg/none.def"));
		spring.close();
	}
}
