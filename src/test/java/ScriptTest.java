/*
 * Tests the script interpreter by assembling bytecode with ActionAssembler, running it and reading
 * back the variables it leaves in a scope. scope makes a fresh object whose parent is the global
 * object, so unknown names resolve through the globals and assignments land in the scope. run
 * wraps the whole program in a FunctionValue and invokes it with that scope as this under the
 * given version, and the version decides whether names are case sensitive. Most tests compare the
 * toString form of named members, while others inspect the interpreter's stack, the XML loader or
 * a FloatTrack directly. The XML load test also needs a live host and holds the player's monitor
 * while its script starts a load.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import org.junit.Test;

public class ScriptTest {

	/**
	 * Short opcode names for the variable and member reads and writes that nearly every script
	 * uses.
	 */
	static final int GV = ActionAssembler.GET_VARIABLE, SV = ActionAssembler.SET_VARIABLE,
		GM = ActionAssembler.GET_MEMBER, SM = ActionAssembler.SET_MEMBER;

	/** A clip-like scope (type 7) under the global object. */
	static ScriptObject scope() {
		ScriptObject s = new ScriptObject();
		s.type = 7;
		// Linking to blaze3d.global is what makes names like "XML" or "Vector3" resolvable from
		// the scope.
		s.parent = blaze3d.global;
		return s;
	}

	/** Runs the code as a button or frame action runs: a function over the code, this = scope. */
	static ActionInterpreter run(int version, ActionAssembler code, ScriptObject scope) {
		byte[] bytes = code.end().bytes();
		Lighting movie = new Lighting();
		movie.version = version;
		ActionInterpreter in = new ActionInterpreter(bytes, movie);
		// The function spans bytes 0 to bytes.length, the whole program; the interpreter is
		// returned so tests can check its stack afterwards.
		new FunctionValue(in, 0, bytes.length, null, 4, 0, null, null, 0).invokeThis(scope, null);
		return in;
	}

	static String get(ScriptObject scope, String name) {
		// A variable holding undefined prints as "undefined", which several assertions rely on.
		return scope.getMember(name, false).toString();
	}

	@Test
	public void arithmeticStringsVariablesAndEveryPushType() {
		// With 300 pooled strings, constant(299) lies beyond what one byte can index, so both
		// small and large constant references are exercised.
		String[] pool = new String[300];
		for (int i = 0; i < pool.length; i++)
			pool[i] = "c" + i;
		ScriptObject s = scope();
		// Worked values: c0 = 2 + 3.5 = 5.5; d takes 7 % 3 = 1 from register 1 and multiplies it
		// by 10; f = (5.5 - 1) / 2 = 2.25; the loop adds i for i from 0 to 4, so n = 10;
		// STRING_ADD joins 1 and 2 as "12".
		ActionInterpreter in = run(7, new ActionAssembler().constants(pool)
			.push(ActionAssembler.constant(0), 2, 3.5f).op(ActionAssembler.ADD2).op(SV)
			.push("b", "x", 0.1).op(ActionAssembler.ADD2).op(SV)
			.push("c", ActionAssembler.constant(299), true).op(ActionAssembler.ADD2).op(SV)
			.push(7, 3).op(ActionAssembler.MODULO).storeRegister(1).op(ActionAssembler.POP)
			.push("d", ActionAssembler.reg(1), 10).op(ActionAssembler.MULTIPLY).op(SV)
			.push("e", null, ActionAssembler.UNDEFINED).op(ActionAssembler.EQUALS2).op(SV)
			.push("f", "c0").op(GV).push(1).op(ActionAssembler.SUBTRACT).push(2).op(ActionAssembler.DIVIDE).op(SV)
			.push("n", 0).op(SV).push("i", 0).op(SV)
			.label("loop").push("n", "n").op(GV).push("i").op(GV).op(ActionAssembler.ADD2).op(SV)
			.push("i", "i").op(GV).op(ActionAssembler.INCREMENT).op(SV)
			.push("i").op(GV).push(5).op(ActionAssembler.LESS2).ifTrue("loop")
			.push("t", 1).op(ActionAssembler.TYPEOF).op(SV)
			.push("sa", 1, 2).op(ActionAssembler.STRING_ADD).op(SV), s);
		assertEquals("5.5", get(s, "c0"));
		assertEquals("x0.1", get(s, "b"));
		assertEquals("c299true", get(s, "c"));
		assertEquals("10", get(s, "d"));
		// null and undefined are equal under EQUALS2, so e is true.
		assertEquals("true", get(s, "e"));
		assertEquals("2.25", get(s, "f"));
		assertEquals("10", get(s, "n"));
		assertEquals("number", get(s, "t"));
		assertEquals("12", get(s, "sa"));
		// A zero stack pointer shows that every pushed value was consumed by the operations and
		// the final set.
		assertEquals(0, in.stackPointer);
	}

	@Test
	public void functionsWithRegistersCallsAndReturn() {
		ScriptObject s = scope();
		// "q" gets sub(10, 4): the arguments pop top first, so 10 lands in register 1 and 4 in
		// register 2, giving 6. "w" calls sq(2) + 1 = 5 inside a with block, and "t" returns 7
		// from inside a try.
		run(7, new ActionAssembler()
			.function("sq", new String[] { "v" }, new ActionAssembler()
				.push("v").op(GV).push("v").op(GV).op(ActionAssembler.MULTIPLY).op(ActionAssembler.RETURN))
			.function2("sub", 3, 0, new String[] { "a", "b" }, new int[] { 1, 2 }, new ActionAssembler()
				.push(ActionAssembler.reg(1), ActionAssembler.reg(2)).op(ActionAssembler.SUBTRACT).op(ActionAssembler.RETURN))
			.push("r", 5, 1, "sq").op(ActionAssembler.CALL_FUNCTION).op(SV)
			.push("q", 4, 10, 2, "sub").op(ActionAssembler.CALL_FUNCTION).op(SV)
			// a return inside a with or try block ends the function with its value
			.function("w", new String[0], new ActionAssembler().push("sq").op(GV)
				.with(new ActionAssembler().push(2, 1, "sq").op(ActionAssembler.CALL_FUNCTION).push(1).op(ActionAssembler.ADD2).op(ActionAssembler.RETURN))
				.push(0).op(ActionAssembler.RETURN))
			.function("t", new String[0], new ActionAssembler()
				.tryCatch(new ActionAssembler().push(7).op(ActionAssembler.RETURN), "e", null, null).push(0).op(ActionAssembler.RETURN))
			.push("w", 0, "w").op(ActionAssembler.CALL_FUNCTION).op(SV)
			.push("t", 0, "t").op(ActionAssembler.CALL_FUNCTION).op(SV), s);
		assertEquals("25", get(s, "r"));
		assertEquals("6", get(s, "q"));
		assertEquals("5", get(s, "w"));
		assertEquals("7", get(s, "t"));
	}

	@Test
	public void objectsArraysAndEnumeration() {
		ScriptObject s = scope();
		// INIT_ARRAY pops elements top first, so a = [x, y, z]; setting index 1 to "w" prints
		// "x,w,z". k1 is deleted before the enumeration, so only k2 and k3 remain.
		ActionInterpreter in = run(7, new ActionAssembler()
			.push("o", "k1", 1, "k2", 2, 2).op(ActionAssembler.INIT_OBJECT).op(SV)
			.push("a", "z", "y", "x", 3).op(ActionAssembler.INIT_ARRAY).op(SV)
			.push("o").op(GV).push("k3", 3).op(SM)
			.push("o").op(GV).push("k1").op(ActionAssembler.DELETE).op(ActionAssembler.POP)
			.push("v", "o").op(GV).push("k2").op(GM).op(SV)
			.push("a").op(GV).push(1, "w").op(SM)
			.push("l", "a").op(GV).push("length").op(GM).op(SV)
			.push("e", "a").op(GV).push("").op(GM).op(SV)
			.push("o").op(GV).op(ActionAssembler.ENUMERATE2), s);
		assertEquals("2", get(s, "v"));
		assertEquals("x,w,z", get(s, "a"));
		assertEquals("3", get(s, "l"));
		assertEquals("undefined", get(s, "e"));
		// ENUMERATE2 leaves a null marker at the bottom with one name per remaining key above it;
		// the set comparison accepts either order.
		assertEquals(3, in.stackPointer);
		assertSame(Operators.NULL, in.stack[0]);
		assertEquals(Set.of("k2", "k3"), Set.of(in.stack[1].toString(), in.stack[2].toString()));
	}

	@Test
	public void newWithPrototypeExtendsInstanceofAndWith() {
		ScriptObject s = scope();
		// Pt(21) stores this.v = 21, so twice returns 42. Sub extends Pt, so sb is a Pt but p is
		// not a Sub. Inside with(p), the assignment to v writes p.v, not a scope variable.
		run(7, new ActionAssembler()
			.function("Pt", new String[] { "v" }, new ActionAssembler()
				.push("this").op(GV).push("v", "v").op(GV).op(SM))
			.push("Pt").op(GV).push("prototype").op(GM).push("twice")
			.function("", new String[0], new ActionAssembler()
				.push("this").op(GV).push("v").op(GM).push(2).op(ActionAssembler.MULTIPLY).op(ActionAssembler.RETURN))
			.op(SM)
			.push("p", 21, 1, "Pt").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push("r", 0, "p").op(GV).push("twice").op(ActionAssembler.CALL_METHOD).op(SV)
			.function("Sub", new String[0], new ActionAssembler())
			.push("Sub").op(GV).push("Pt").op(GV).op(ActionAssembler.EXTENDS)
			.push("sb", 0, "Sub").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push("i", "sb").op(GV).push("Pt").op(GV).op(ActionAssembler.INSTANCEOF).op(SV)
			.push("j", "p").op(GV).push("Sub").op(GV).op(ActionAssembler.INSTANCEOF).op(SV)
			.push("p").op(GV).with(new ActionAssembler().push("v", 5).op(SV)), s);
		assertEquals("42", get(s, "r"));
		assertEquals("true", get(s, "i"));
		assertEquals("false", get(s, "j"));
		assertEquals("5", s.getMember("p", false).getNamed("v").toString());
	}

	@Test
	public void versionsBelowSevenIgnoreCaseAndPrintUndefinedEmpty() {
		// Version 6 finds "Foo" under "foo" and joins undefined as an empty string; version 7 does
		// neither.
		ActionAssembler code = new ActionAssembler().push("Foo", 1).op(SV)
			.push("a", "foo").op(GV).op(SV)
			.push("b", "<", "nothing").op(GV).op(ActionAssembler.ADD2).op(SV);
		ScriptObject six = scope(), seven = scope();
		run(6, code, six);
		run(7, code, seven);
		assertEquals("1", get(six, "a"));
		assertEquals("<", get(six, "b"));
		assertEquals("undefined", get(seven, "a"));
		assertEquals("<undefined", get(seven, "b"));
	}

	@Test
	public void hostClassesFromScript() {
		ScriptObject s = scope();
		// Arguments pop top first, so v = (2, 9, 4). Setting y to 4 gives (2, 4, 4) with length
		// sqrt(4 + 16 + 16) = 6. setTranslation(1, 2, 3) then maps v to (3, 6, 7), and ty reads 2.
		run(7, new ActionAssembler()
			.push("v", 4, 9, 2, 3, "Vector3").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push("x", "v").op(GV).push("x").op(GM).op(SV)
			.push("v").op(GV).push("y", 4).op(SM)
			.push("len", 0, "v").op(GV).push("length").op(ActionAssembler.CALL_METHOD).op(SV)
			.push("m", 0, "Matrix4").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push(3, 2, 1, 3, "m").op(GV).push("setTranslation").op(ActionAssembler.CALL_METHOD).op(ActionAssembler.POP)
			.push("w", "v").op(GV).push(1, "m").op(GV).push("transformPoint").op(ActionAssembler.CALL_METHOD).op(SV)
			.push("ty", "m").op(GV).push("ty").op(GM).op(SV)
			.push("u", 0, "NoSuchClass").op(ActionAssembler.NEW_OBJECT).op(SV)
			// a host constructor that fails gives undefined and the script goes on
			.push("g", "noModel").op(GV).push(1, "Geometry").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push("after", 1).op(SV), s);
		assertEquals("2", get(s, "x"));
		assertEquals("6", get(s, "len"));
		assertEquals("(3.0, 6.0, 7.0)", get(s, "w"));
		assertEquals("2", get(s, "ty"));
		assertEquals("undefined", get(s, "u"));
		assertEquals("undefined", get(s, "g"));
		assertEquals("1", get(s, "after"));
	}

	@Test
	public void xmlParsesWalksAndSerialises() {
		ScriptObject s = scope();
		// The first child of a is b, and its next sibling is the text "t&u" with the entity
		// decoded; toString encodes it back as &amp;.
		run(7, new ActionAssembler()
			.push("x", "<a k=\"v\"><b/>t&amp;u</a>", 1, "XML").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push("a", "x").op(GV).push("firstChild").op(GM).op(SV)
			.push("name", "a").op(GV).push("nodeName").op(GM).op(SV)
			.push("k", "a").op(GV).push("attributes").op(GM).push("k").op(GM).op(SV)
			.push("text", "a").op(GV).push("firstChild").op(GM).push("nextSibling").op(GM).push("nodeValue").op(GM).op(SV)
			.push("n", "a").op(GV).push("childNodes").op(GM).push("length").op(GM).op(SV)
			.push("out", 0, "x").op(GV).push("toString").op(ActionAssembler.CALL_METHOD).op(SV)
			// an empty value, a quote of the other kind inside a value, a name with a space after it
			.push("y", "<c e=\"\" q=\"it's\" r='2'><d ></d></c>", 1, "XML").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push("c", "y").op(GV).push("firstChild").op(GM).push("attributes").op(GM).op(SV)
			.push("d", "y").op(GV).push("firstChild").op(GM).push("firstChild").op(GM).push("nodeName").op(GM).op(SV), s);
		assertEquals("a", get(s, "name"));
		assertEquals("v", get(s, "k"));
		assertEquals("t&u", get(s, "text"));
		assertEquals("2", get(s, "n"));
		assertEquals("<a k=\"v\"><b/>t&amp;u</a>", get(s, "out"));
		ScriptObject c = s.getMember("c", false);
		assertEquals("", c.getNamed("e").toString());
		assertEquals("it's", c.getNamed("q").toString());
		assertEquals("2", c.getNamed("r").toString());
		assertEquals("d", get(s, "d"));
	}

	@Test
	public void xmlLoadsThroughThePlayersTaskQueue() throws Exception {
		// The test writes its file under target/; the second URL names a file that the test never
		// creates.
		File file = new File("target/load-test.xml");
		Files.writeString(file.toPath(), "<r><i/><i/></r>");
		AppletHost host = new AppletHost("blaze3d", new String[] { "width=20", "height=20" });
		try {
			Lighting movie = new Lighting();
			movie.version = 7;
			blaze3d.getInstance().rootMovie = movie;
			ScriptObject s = scope();
			ActionAssembler onLoad = new ActionAssembler()
				.push("loaded", "this").op(GV).push("loaded").op(GM).op(SV)
				.push("count", "this").op(GV).push("firstChild").op(GM).push("childNodes").op(GM).push("length").op(GM).op(SV)
				.push("res", "ok").op(GV).op(SV);
			for (String url : new String[] { "target/load-test.xml", "target/missing.xml" }) {
				// The script that starts the load runs while this thread holds the player
				// instance's monitor.
				synchronized (blaze3d.getInstance()) {
					run(7, new ActionAssembler()
						.push("x", 0, "XML").op(ActionAssembler.NEW_OBJECT).op(SV)
						.push("x").op(GV).push("onLoad").function("", new String[] { "ok" }, onLoad).op(SM)
						.push(url, 1, "x").op(GV).push("load").op(ActionAssembler.CALL_METHOD), s);
				}
				// Waits up to 200 polls of 20 ms, four seconds in all, for onLoad to set res.
				for (int i = 0; i < 200 && s.getMember("res", false).type == 0; i++)
					Thread.sleep(20);
				// onLoad stores its ok argument in res, this.loaded in loaded, and the first
				// element's child count in count; the two <i/> elements give 2.
				if (url.endsWith("load-test.xml")) {
					assertEquals("true", get(s, "res"));
					assertEquals("true", get(s, "loaded"));
					assertEquals("2", get(s, "count"));
				} else {
					assertEquals("false", get(s, "res"));
				}
				// Clearing res lets the next URL's wait loop start over.
				s.setNamed("res", Operators.UNDEFINED);
			}
			// text handed to onData on a loader that loaded nothing is parsed and reported
			run(7, new ActionAssembler().push("y", 0, "XML").op(ActionAssembler.NEW_OBJECT).op(SV)
				.push("y").op(GV).push("onLoad").function("", new String[] { "ok" }, onLoad).op(SM)
				.push("<r><i/></r>", 1, "y").op(GV).push("onData").op(ActionAssembler.CALL_METHOD), s);
			// Calling onData directly parses the given text and reports success through onLoad,
			// even though no load took place.
			assertEquals("true", get(s, "res"));
			assertEquals("1", get(s, "count"));
		} finally {
			host.close();
		}
	}

	@Test
	public void floatTrackInterpolatesBetweenAndClampsBeyondKeys() {
		FloatTrack t = new FloatTrack();
		// Keys are added out of time order, yet evaluate(5) = 5 lies between (0, 0) and (10, 10),
		// so lookups go by key time. Times before the first key or after the last return the end
		// values.
		t.addKey(10, 10, 45, 45);
		t.addKey(0, 0, 45, 45);
		t.addKey(20, 0, 0, 0);
		assertEquals(5, t.evaluate(5), 1e-4);
		assertEquals(0, t.evaluate(-5), 1e-4);
		assertEquals(0, t.evaluate(30), 1e-4);
		assertTrue(t.evaluate(15) > 0 && t.evaluate(15) < 10);
	}

	// Rules and error paths the jobs rest on

	@Test
	public void arraysKeepLargeIndicesAndTheFirstLengthWrite() {
		ScriptObject s = scope();
		run(7, new ActionAssembler()
			.push("a", 0).op(ActionAssembler.INIT_ARRAY).op(SV)
			.push("a").op(GV).push(1000, "x").op(SM)
			.push("l", "a").op(GV).push("length").op(GM).op(SV)
			.push("a").op(GV).push("length", 2).op(SM)
			.push("m", "a").op(GV).push("length").op(GM).op(SV), s);
		// Writing index 1000 makes the length 1001; a later write of 2 to length is what m then
		// reads.
		assertEquals("1001", get(s, "l"));
		assertEquals("2", get(s, "m"));
	}

	@Test
	public void arraysReachTheArrayMethodsAndBooleanIsAClass() {
		ScriptObject s = scope();
		// new Array("p", "q") gets "r" pushed, and push returns the new length 3. INIT_ARRAY with
		// count 2 builds [1, 2], and pushing 3 also returns 3. new Boolean(1) prints "true".
		run(7, new ActionAssembler()
			.push("a", "q", "p", 2, "Array").op(ActionAssembler.NEW_OBJECT).op(SV)
			.push("n", "r", 1, "a").op(GV).push("push").op(ActionAssembler.CALL_METHOD).op(SV)
			.push("b", 2, 1, 2).op(ActionAssembler.INIT_ARRAY).op(SV)
			.push("m", 3, 1, "b").op(GV).push("push").op(ActionAssembler.CALL_METHOD).op(SV)
			.push("t", 1, 1, "Boolean").op(ActionAssembler.NEW_OBJECT).op(SV), s);
		assertEquals("3", get(s, "n"));
		assertEquals("p,q,r", get(s, "a"));
		assertEquals("3", get(s, "m"));
		assertEquals("1,2,3", get(s, "b"));
		assertEquals("true", get(s, "t"));
	}

	@Test
	public void stringLengthAndDoublesWithALowWordAboveBit31() {
		ScriptObject s = scope();
		// Reading length from a string value gives its character count; 0.1 is pushed as a double
		// and must read back exactly as the float 0.1f.
		run(7, new ActionAssembler()
			.push("l", "abcd", "length").op(GM).op(SV)
			.push("d", 0.1).op(SV), s);
		assertEquals("4", get(s, "l"));
		assertEquals(0.1f, s.getMember("d", false).floatValue(), 0f);
	}

	@Test
	public void withRestoresTheObjectsScopeLink() {
		ScriptObject s = scope(), o = new ScriptObject(), outer = new ScriptObject();
		o.parent = outer;
		s.setNamed("o", o);
		run(7, new ActionAssembler().push("o").op(GV).with(new ActionAssembler().push("k", 1).op(SV)), s);
		// After the with block ends, o's parent must be outer again.
		assertSame(outer, o.parent);
	}

	@Test
	public void unknownVariablesInAScopeChainEndingInNullStayLocal() {
		// The function runs with a bare ScriptObject as this. Deleting the unknown z must not stop
		// the code, and q, set inside the function, must be found and deleted, so the function
		// returns true.
		byte[] code = new ActionAssembler().push("q", 1).op(SV).push("z").op(ActionAssembler.DELETE2).op(ActionAssembler.POP)
			.push("q").op(ActionAssembler.DELETE2).op(ActionAssembler.RETURN).end().bytes();
		Lighting movie = new Lighting();
		movie.version = 7;
		FunctionValue f = new FunctionValue(new ActionInterpreter(code, movie), 0, code.length, null, 4, 0, null, null, 0);
		// invokeFunction returns the value of the final RETURN, which here is the result of
		// deleting q.
		assertEquals("true", f.invokeFunction(new ScriptObject(), null, null, false).toString());
	}

	@Test
	public void xmlSelfClosingNamesReparseAndMovedChildren() {
		// Self-closing elements keep their names and serialise back exactly as they were written.
		XmlLoader a = new XmlLoader("<br/><p x=\"1\"/>");
		assertEquals("br", a.getFirstChild().getName());
		assertEquals("<br/><p x=\"1\"/>", a.toString());
		a.parse("<c/>");
		// parse replaces the loader's children instead of adding to them, leaving only c.
		assertEquals(1, a.getChildContexts().items.size());
		XmlLoader b = new XmlLoader("<d/>");
		b.appendChild(a.getFirstChild());
		// appendChild moves the node, so a loses it and b's serialised form ends with it.
		assertEquals(0, a.getChildContexts().items.size());
		assertEquals("<d/><c/>", b.toString());
	}
}
