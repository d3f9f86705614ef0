/*
 * Runs a block of stack-based bytecode. execute walks the bytes from start to end, decodes each
 * opcode and its optional 16-bit payload length, and applies it to a shared operand stack of
 * ScriptObject values, the current target object, an optional register array and a constant pool.
 * Bytes come from the inherited SwfBitReader cursor (position), which execute resets at every
 * instruction, so nested calls for try and with blocks can reuse the same reader. The stack, the
 * constant pool and the returned flag live on the instance and are shared by all nested executions
 * and by the FunctionValue objects built here, which receive this interpreter. Behaviour depends
 * on the version taken from the context: below 7 a legacy undefined value and the old-version
 * lookup flag are used, and version 5 tests branch conditions by boolean value.
 */
import java.lang.reflect.Constructor;

public
class ActionInterpreter extends SwfBitReader {
	/**
	 * Supplies the version and the movie start time, and is attached to the host of objects
	 * created by the new-object opcodes; dispose clears it, so opcodes that read it must not run
	 * afterwards.
	 */
	Lighting context;
	/**
	 * Passed as the old-version flag to every member lookup, assignment and call made by execute.
	 */
	boolean isOldVersion;

	/**
	 * Pushed for missing values, such as out-of-range constants and empty registers, and returned
	 * when a block ends without a return action.
	 */
	ConstantValue undefinedValue;
	/**
	 * Filled by the constant pool opcode (136), which replaces any earlier pool; push entries of
	 * type 8 and 9 index into it through constantAt.
	 */
	StringValue[] constantPool;
	int constantCount;

	/**
	 * Index of the next free stack slot; pushes write at it and then increment it, and pops
	 * decrement it and then read.
	 */
	int stackPointer;
	/**
	 * Fixed at 1024 slots and shared by nested executions. Only pop, duplicate, enumerate and push
	 * check the bounds; every other opcode expects its operands to be present already.
	 */
	ScriptObject[] stack;
	/**
	 * Receives the operand of increment and decrement, so that no new NumberValue is made for the
	 * input.
	 */
	NumberValue scratchNumber;
	boolean returned; // set by the last execute: it ended on a return action

	/**
	 * swfVersion must be copied from the context before the two version-dependent fields below are
	 * computed.
	 */
	ActionInterpreter(byte[] data, Lighting context) {
		scratchNumber= new NumberValue();
		setData(data, 0);
		this.context = context;
		swfVersion = context.version;

		// For example, version 6 gives isOldVersion true and LEGACY_UNDEFINED as the undefined
		// value, while version 7 gives false and UNDEFINED.
		isOldVersion = (swfVersion < 7);
		undefinedValue = (swfVersion < 7) ? Operators.LEGACY_UNDEFINED : Operators.UNDEFINED;

		stackPointer = 0;
		stack = new ScriptObject[1024];

		constantCount = 0;
		constantPool = null;
	}

	void dispose() {
		context = null;
	}

	/**
	 * Returns undefined when no pool has been loaded or the index is past either the declared
	 * count or the array; for example, with a 3-entry pool, index 5 gives undefined.
	 */
	private ScriptObject constantAt(int index) {
		if (constantPool == null || index >= constantCount || index >= constantPool.length) return undefinedValue;
		return constantPool[index];
	}

	/**
	 * Runs the bytes from start up to end with target as the current object. It returns the value
	 * of a return action with returned set to true, and otherwise returns undefined with returned
	 * false. recursionLevel counts the nesting of with blocks.
	 */
	ScriptObject execute(ScriptObject self, ScriptObject[] registers, ScriptObject superObj, ScriptObject target, int start, int end, int recursionLevel) {
		int offset, opcode, length, count;
		ScriptObject object, property, value, o, t;
		ArrayValue arguments;
		String name;

		// Kept so that a set-target with an empty name can go back to the object the block started
		// with.
		ScriptObject initialTarget = target;
		offset = start;
		while (offset < end) {
			// Each instruction is a byte opcode, then a little-endian 16-bit length when the high
			// bit is set, then that many payload bytes.
			position = offset;
			opcode = readUI8();
			length = 0;
			// opcodes with the high bit set carry a 16-bit payload length
			if ((opcode & 0x80) != 0) length = readUI16();
			// offset now points to the next instruction. For example, a push (0x96) at offset 10
			// with length 5 reads its length from bytes 11 and 12, leaves position at 13 and sets
			// offset to 18. Payload readers work from position, and branches adjust offset.
			offset = position + length;

			switch (opcode) {

				/* System */
				case 0: // end
					// An end action stops the block before end is reached.
					returned = false;
					return undefinedValue;
				case 4: // next frame
					target.invokeNamed("nextFrame", null, false);
					break;
				case 5: // previous frame
					target.invokeNamed("prevFrame", null, false);
					break;
				case 6: // play
					target.invokeNamed("play", null, false);
					break;
				case 7: // stop
					target.invokeNamed("stop", null, false);
					break;
				case 9: // stop all sounds
					target.invokeNamed("stopAllSounds", null, false);
					break;

				// Arithmetic
				case 11: // subtract
					// Binary operators pop the right operand first: for a - b the stack holds a
					// below b, so o is b, t is a and the result is a - b.
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = Operators.subtract(t, o);
					break;
				case 12: // multiply
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = Operators.multiply(t, o);
					break;
				case 13: // divide
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = Operators.divide(t, o);
					break;
				case 16: // and
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = Operators.logicalAnd(t, o);
					break;
				case 17: // or
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = Operators.logicalOr(t, o);
					break;
				case 18: // not
					o = stack[--stackPointer];
					stack[stackPointer++] = Operators.logicalNot(o);
					break;
				case 20: // string length
					o = stack[--stackPointer];
					// The length is the Java length of the value's toString form.
					stack[stackPointer++] = new NumberValue(o.toString().length());
					break;

				// Stack
				case 23: // pop
					// Pop is guarded, so popping an empty stack does nothing.
					if (stackPointer > 0) stackPointer--;
					break;

				case 24: // to integer
					o = stack[--stackPointer];
					// The cast truncates toward zero: -2.7 becomes -2 and 2.7 becomes 2.
					stack[stackPointer++] = new NumberValue((int)o.floatValue());
					break;

				/* Lookup */
				case 28: // get variable
					o = stack[--stackPointer];
					// The popped name is resolved against the current target.
					stack[stackPointer++] = target.resolveMember(o, isOldVersion);
					break;
				case 29: // set variable
					o = stack[--stackPointer];
					// The value is popped first and the variable name beneath it second.
					target.assignProperty(stack[--stackPointer], o, isOldVersion);
					break;
				case 32: // set target from stack
					o = stack[--stackPointer];
					// An empty string restores the initial target; any other value is resolved
					// against the current target, so successive set-targets chain from one object
					// to the next.
					target = o.toString().equals("") ? initialTarget : target.resolveMember(o, isOldVersion);
					break;
				case 33: // string add
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = new StringValue(t.toString() + o.toString());
					break;
				case 34: // get property
					o = stack[--stackPointer]; // index
					t = stack[--stackPointer]; // target
					// The numeric property index is turned into a property name; an empty target
					// string means the current target, and any other string is resolved first.
					name = PropertyNames.nameOf((int)o.floatValue());
					if (t.toString().equals("")) {
						stack[stackPointer++] = target.getMember(name, isOldVersion);
						break;
					}
					stack[stackPointer++] = target.resolveMember(t, isOldVersion).lookupNamed(name, isOldVersion);
					break;
				case 35: // set property
					value = stack[--stackPointer];
					o = stack[--stackPointer]; // index
					t = stack[--stackPointer]; // target
					name = PropertyNames.nameOf((int)o.floatValue());
					if (t.toString().equals("")) {
						target.assignProperty(name, value, isOldVersion);
						break;
					}
					target.resolveMember(t, isOldVersion).setNamed(name, value);
					break;
				case 37: // remove sprite
					// Pops a target path, resolves it and calls removeMovieClip on the object
					// found.
					target.resolveMember(stack[--stackPointer], isOldVersion).invokeNamed("removeMovieClip", null);
					break;
				case 38: // trace
					// Prints the result of calling the value's script toString method to standard
					// output.
					System.out.println(stack[--stackPointer].callMethod("toString", new ArrayValue(), isOldVersion));
					break;
				case 43: // cast
					o = stack[--stackPointer];
					// The object is popped first and the type beneath it; the object is pushed
					// back only if it is an instance of that type, otherwise NULL is pushed.
					if (o.instanceOf(stack[--stackPointer]).booleanValue()) {
						stack[stackPointer++] = o;
						break;
					}
					stack[stackPointer++] = Operators.NULL;
					break;
				case 44: { // implements: the interfaces are popped and discarded
					o = stack[--stackPointer];
					// The count comes below the first popped value, and then count more values are
					// popped.
					count = (int)stack[--stackPointer].floatValue();
					for (int i = 0; i < count; i++)
						t = stack[--stackPointer];
					break;
				}
				case 48: // random number
					o = stack[--stackPointer];
					// Truncates Math.random() times the operand, so an operand of 10 gives a whole
					// number from 0 to 9.
					stack[stackPointer++] = new NumberValue((int)(Math.random() * o.floatValue()));
					break;
				case 52: // get time
					// Milliseconds elapsed since the movie's start time.
					stack[stackPointer++] = new NumberValue(System.currentTimeMillis() - context.movie.startTime);
					break;

				/* Dictionary */
				case 58: // delete
					// The member name is popped first and the object beneath it; the result of the
					// delete is pushed.
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = t.deleteMember(o, isOldVersion);
					break;
				case 59: // delete variable
					o = stack[--stackPointer];
					stack[stackPointer++] = target.deleteVariable(o, isOldVersion);
					break;
				case 60: // define local
					o = stack[--stackPointer];
					// Pops the value, then the name, and stores the pair directly on the current
					// target.
					target.putProperty(stack[--stackPointer], o);
					break;

				/* Invocation */
				case 61: { // call function
					// Pops the function name, then the argument count, then that many arguments;
					// the first one popped becomes the first argument.
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					arguments = new ArrayValue();
					count = (int)t.floatValue();
					for (int i = 0; i < count; i++)
						arguments.push(stack[--stackPointer]);
					stack[stackPointer++] = target.invokeChain(o, arguments, isOldVersion);
					break;
				}

				/* Declaration */
				case 62: // return
					returned = true;
					// Sets returned so that an enclosing try or with block also returns this value
					// at once.
					return stack[--stackPointer];

				case 63: // modulo
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					// Uses Java float remainder, whose sign follows the dividend: -7 % 3 gives -1.
					stack[stackPointer++] = new NumberValue(t.floatValue() % o.floatValue());
					break;
				case 64: { // new object
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					arguments = new ArrayValue();
					count = (int)t.floatValue();
					for (int i = 0; i < count; i++)
						arguments.push(stack[--stackPointer]);
					stack[stackPointer++] = target.invokeOn(o, arguments, isOldVersion);
					// A created object that carries a host gets this interpreter's context
					// attached.
					if (stack[stackPointer-1].host != null)
						stack[stackPointer-1].host.attachContext(context);
					break;
				}
				case 65: // declare local
					// The name is declared on the current target with the undefined value.
					target.putProperty(stack[--stackPointer], undefinedValue);
					break;
				case 66: { // init array
					// Elements are popped in order into keys "0", "1" and so on, so the first one
					// popped becomes index 0.
					count = (int)stack[--stackPointer].floatValue();
					object = new ArrayValue();
					for (int i = 0; i < count; i++) {
						value = stack[--stackPointer];
						object.setNamed("" + i, value);
					}
					stack[stackPointer++] = object;
					break;
				}
				case 67: { // init object
					// Each pair is popped value first, then name.
					count = (int)stack[--stackPointer].floatValue();
					object = new ScriptObject();
					for (int i = 0; i < count; i++) {
						value = stack[--stackPointer];
						object.putProperty(stack[--stackPointer], value);
					}
					stack[stackPointer++] = object;
					break;
				}
				case 68: // type of
					o = stack[--stackPointer];
					stack[stackPointer++] = new StringValue(o.typeName());
					break;
				case 71: // add
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = Operators.add(t, o);
					break;

				// Compare
				case 72: // less
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = Operators.lessThan(t, o);
					break;
				case 73: // equals
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = Operators.equalValues(t, o);
					break;
				case 74: // to number
					o = stack[--stackPointer];
					stack[stackPointer++] = new NumberValue(o.floatValue());
					break;
				case 75: // to string
					o = stack[--stackPointer];
					// A value whose type code is 4 is pushed back unchanged; any other value is
					// converted through toString.
					if (o.type == 4) {
						stack[stackPointer++] = o;
						break;
					}
					stack[stackPointer++] = new StringValue(o.toString());
					break;

				// Stack
				case 76: // duplicate
					// Duplicate pushes the same reference again and does nothing on an empty or
					// full stack.
					if (stackPointer > 0 && stackPointer < stack.length) {
						o = stack[stackPointer-1];
						stack[stackPointer++] = o;
					}
					break;
				case 77: // swap
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = o;
					stack[stackPointer++] = t;
					break;

				case 78: // get member
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					// Pops the member name, then the object, and pushes the resolved member.
					stack[stackPointer++] = t.resolve(o, isOldVersion);
					break;
				case 79: // set member
					// Pops the value, then the member name, then the object that receives the
					// assignment.
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[--stackPointer].putProperty(t, o);
					break;

				// Arithmetic
				case 80: // increment
					o = stack[--stackPointer];
					// Only the numeric value is taken from the operand; whatever the operator
					// returns is pushed.
					scratchNumber.value = o.floatValue();
					stack[stackPointer++] = Operators.increment(scratchNumber);
					break;
				case 81: // decrement
					o = stack[--stackPointer];
					scratchNumber.value = o.floatValue();
					stack[stackPointer++] = Operators.decrement(scratchNumber);
					break;

				/* Invocation */
				case 82: { // call method
					// Pops the method name, the object and the argument count, then the arguments.
					// With zero arguments, arguments stays null rather than empty.
					property = stack[--stackPointer]; // method name
					object = stack[--stackPointer]; // object
					count = (int)stack[--stackPointer].floatValue(); // # args
					arguments = null;
					if (count > 0) {
						arguments = new ArrayValue();
						for (int i = 0; i < count; i++)
							arguments.push(stack[--stackPointer]);
					}

					// The super object passed to execute takes a separate path: a non-empty name
					// calls that method found on super, with self as the receiver.
					if (object == superObj) {
						if (property.type != 0 && !property.toString().equals("")) {
							value = object.resolve(property, isOldVersion);
							stack[stackPointer++] = self.invokeWith(value, arguments, object, isOldVersion);
							break;
						}
						// An empty name is a super constructor call. If super has a host object
						// and arguments were given, a matching public constructor of the host's
						// class is chosen by reflection, and the new host is bound to self.
						// Otherwise the arguments go to self.onArguments. A failed reflective call
						// is printed and execution goes on.
						value = object.getNamed("__constructor__");
						if (object.host != null && count != 0) {
							try {
								Constructor ctor = FunctionValue.selectConstructor(object.host.getClass().getConstructors(), arguments, isOldVersion);
								Drawable host = (Drawable)ctor.newInstance(FunctionValue.convertArgs(ctor.getParameterTypes(), arguments, isOldVersion));
								self.host = host;
								host.setScript(self);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else self.onArguments(arguments);

						stack[stackPointer++] = self.invokeWith(value, arguments, object, isOldVersion);
						break;
					}
					// Any other object gets a normal method call when a name is given; otherwise
					// the object itself is called as a function with self as the receiver.
					if (property.type != 0 && !property.toString().equals("")) {
						stack[stackPointer++] = object.invokeMethod(property, arguments, isOldVersion);
						break;
					}
					stack[stackPointer++] = self.invokeWith(object, arguments, null, isOldVersion);
					break;
				}
				case 83: { // new method
					property = stack[--stackPointer]; // method name
					object = stack[--stackPointer]; // object
					count = (int)stack[--stackPointer].floatValue(); // # args
					// Unlike call method, arguments is always an array here, even when empty.
					arguments = new ArrayValue();
					for (int i = 0; i < count; i++)
						arguments.push(stack[--stackPointer]);

					// With a name, the named constructor is invoked on the object; an object with
					// type code 6 is called directly as a function; otherwise undefined is pushed.
					if (property.type != 0 && !property.toString().equals("")) {
						stack[stackPointer++] = object.invokeOn(property, arguments, isOldVersion);
					} else if (object.type == 6) {
						stack[stackPointer++] = ((FunctionValue)object).call(arguments, isOldVersion);
					} else stack[stackPointer++] = undefinedValue;
					// As with new object, a result with a host gets the context attached.
					if (stack[stackPointer-1].host != null)
						stack[stackPointer-1].host.attachContext(context);
					break;
				}
				case 84: // instance of
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = t.instanceOf(o);
					break;
				case 85: { // enumerate
					o = stack[--stackPointer]; // target
					// A NULL marker is pushed first, then each key returned by nextKey until it
					// returns null or the stack is full, so a loop can pop keys until it reaches
					// the marker.
					stack[stackPointer++] = Operators.NULL;
					StringValue key;
					while (stackPointer < stack.length && (key = o.nextKey()) != null)
						stack[stackPointer++] = key;
					break;
				}

				/* Bitwise */
				case 96: // and
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					// Bitwise operators work on the operands truncated to int.
					stack[stackPointer++] = new NumberValue(((int)o.floatValue()) & ((int)t.floatValue()));
					break;
				case 97: // or
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = new NumberValue(((int)o.floatValue()) | ((int)t.floatValue()));
					break;
				case 98: // xor
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = new NumberValue(((int)o.floatValue()) ^ ((int)t.floatValue()));
					break;
				case 99: // shift left
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					// The shift count is masked to 0-31, so a shift by 33 shifts by 1.
					stack[stackPointer++] = new NumberValue(((int)t.floatValue()) << ((int)o.floatValue() & 31));
					break;
				case 100: // shift right
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					// An arithmetic shift keeps the sign: -8 shifted right by 1 gives -4.
					stack[stackPointer++] = new NumberValue(((int)t.floatValue()) >> ((int)o.floatValue() & 31));
					break;

				// Compare
				case 102: // strict equals
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					// Values are equal only if their type codes match and the value comparison
					// also holds; otherwise FALSE is pushed.
					if (t.type == o.type) {
						stack[stackPointer++] = Operators.equalValues(t, o);
						break;
					}
					stack[stackPointer++] = Operators.FALSE;
					break;
				case 103: // greater
					o = stack[--stackPointer];
					t = stack[--stackPointer];
					stack[stackPointer++] = Operators.greaterThan(t, o);
					break;
				case 105: // extends
					o = stack[--stackPointer];
					// The top value is passed as the second argument and the value beneath it as
					// the first.
					Operators.assignPrototype(stack[--stackPointer], o);
					break;

				/* Timeline */
				case 129: { // goto frame
					// The payload frame is zero-based while gotoAndStop takes one-based frames: a
					// payload of 0 goes to frame 1.
					int frame = readUI16() + 1;
					arguments = new ArrayValue();
					arguments.push(new NumberValue(frame));
					target.invokeNamed("gotoAndStop", arguments, false);
					break;
				}
				case 131: // get url
					// Two strings follow in the payload: the URL, then the target window.
					arguments = new ArrayValue();
					arguments.push(new StringValue(readString()));
					arguments.push(new StringValue(readString()));
					target.invokeNamed("getURL", arguments, false);
					break;

				//Registers
				case 135: { // store register
					// Copies the top value without popping it; the copy is skipped when there are
					// no registers, the index is out of range or the stack is empty.
					int register = readUI8();
					if (registers != null && register < registers.length && stackPointer > 0)
						registers[register] = stack[stackPointer-1];
					break;
				}

				/* Variable */
				case 136: // constant pool
					// Strings are read in order and numbered from 0.
					constantCount= readUI16();
					constantPool= new StringValue[constantCount];
					for (int i= 0; i < constantCount; i++)
						constantPool[i] = new StringValue(readString());
					break;
				case 139: // set target
					name= readString();
					// An empty name restores the initial target; any other name is looked up as a
					// member of the current target.
					target= name.equals("") ? initialTarget : target.getMember(name, false);
					break;
				case 140: // goto label
					arguments = new ArrayValue();
					arguments.push(new StringValue(readString()));
					target.invokeNamed("gotoAndStop", arguments, false);
					break;

				/* Declaration */
				case 142: { // define function 2
					// The header holds the name, parameter count, register count, flags, a
					// register byte and name for each parameter, and the body size. The body
					// starts at offset, right after the header. Skipping offset to codeEnd keeps
					// the body from running now. A named function is stored on the target; an
					// anonymous one is pushed.
					name = readString();
					int paramCount = readUI16();
					int registerCount = readUI8();
					int flags = readUI16();
					int[] paramRegisters = new int[paramCount];
					String[] paramNames = new String[paramCount];
					for (int i = 0; i < paramCount; i++) {
						paramRegisters[i] = readUI8();
						paramNames[i] = readString();
					}
					int codeEnd = offset + readUI16();
					FunctionValue function = new FunctionValue(this, offset, codeEnd, target, registerCount, paramCount, paramRegisters, paramNames, flags);
					if (!name.equals("")) {
						target.setNamed(name, function);
					} else {
						stack[stackPointer++] = function;
					}
					offset = codeEnd;
					break;
				}
				case 143: { // try: only the try block is run, the catch block is skipped
					// The header holds a flags byte, the try, catch and a third size (the third is
					// read and discarded), then a catch name or, when flag bit 4 is set, a
					// register byte.
					int flags = readUI8();
					int trySize = readUI16();
					int catchSize = readUI16();
					readUI16();
					Object catchValue = null;
					int catchRegister = -1;
					if ((flags & 4) == 0) {
						readString();
					} else {
						readUI8();
					}
					// The try block runs in a nested execute that starts right after the header; a
					// return inside it returns from this block as well, and otherwise both the try
					// and catch bodies are skipped.
					value = execute(self, registers, superObj, target, position, position + trySize, 0);
					if (returned) return value;
					offset += trySize + catchSize;
					break;
				}
				case 148: { // with
					// Pops the object and, for the duration of the block, makes the current target
					// its parent, so that lookups that miss on the object continue outward. The
					// old parent is restored afterwards.
					o = stack[--stackPointer];
					t = o.parent;
					o.parent = target;
					int blockSize = readUI16();
					// Cleared first, so that a skipped block does not act on a stale returned
					// flag.
					returned = false;
					// Nesting is capped: a with block at level 8 still runs its body at level 9,
					// but one at level 9 skips the body and yields undefined.
					value = recursionLevel <= 8 ? execute(self, registers, superObj, o, offset, offset + blockSize, recursionLevel+1) : undefinedValue;
					o.parent = t;
					if (returned) return value;
					offset += blockSize;
					break;
				}

				// Stack
				case 150: // push
					// Reads typed entries, each a type byte and its value, until the payload end
					// or a full stack; an unknown type byte pushes nothing.
					while (position < offset && stackPointer < stack.length) {
						switch (readUI8()) {
							case 0:
								stack[stackPointer++]= new StringValue(readString()); break;
							case 1:
								stack[stackPointer++]= new NumberValue(readFloat()); break;
							case 2: // null
								stack[stackPointer++]= Operators.NULL; break;
							case 3: // undefined
								stack[stackPointer++]= undefinedValue; break;
							case 4: { // read register
								int register= readUI8();
								// An unset or out-of-range register reads as undefined.
								t= (registers != null && register < registers.length) ? registers[register] : null;
								if (t == null) t= undefinedValue;
								stack[stackPointer++]= t;
								break;
							}
							case 5: // boolean value
								stack[stackPointer++]= new BooleanValue(readUI8() == 1); break;
							case 6:
								// The double is narrowed to float, as numbers are held as floats.
								stack[stackPointer++]= new NumberValue((float)readDouble()); break;
							case 7:
								stack[stackPointer++]= new NumberValue(readS32()); break;
							case 8: // constant pool 8 bits
								stack[stackPointer++]= constantAt(readUI8()); break;
							case 9: // constant pool 16 bits
								stack[stackPointer++]= constantAt(readUI16()); break;
							default:
								break;
						}
					}
					break;

				// Branch
				case 153: // jump
					// The signed offset is relative to the next instruction: -10 jumps back 10
					// bytes from the end of this one.
					offset += readSI16();
					break;
				case 154: { // get url 2
					// Pops the target, then the URL. With method bit 0x40 clear, getURL is called
					// on the current target; with it set and bit 0x80 clear, loadMovie is called
					// on the resolved target; with both set, nothing is done.
					o = stack[--stackPointer]; // target
					t = stack[--stackPointer]; // url
					int method = readUI8();
					arguments = new ArrayValue();
					arguments.push(t);
					if ((method & 0x40) == 0) {
						arguments.push(o);
						target.invokeNamed("getURL", arguments, false);
						break;
					}
					if ((method & 0x80) == 0)
						target.resolveMember(o, isOldVersion).callMethod("loadMovie", arguments, false);
					break;
				}

				/* Declaration */
				case 155: { // define function
					name = readString();
					// This form carries no register data: each parameter register stays 0, and a
					// fixed register count of 4 and flags of 42 are passed; otherwise it is
					// handled like define function 2.
					int paramCount = readUI16();
					int[] paramRegisters = new int[paramCount];
					String[] paramNames = new String[paramCount];
					for (int i = 0; i < paramCount; i++)
						paramNames[i] = readString();
					int codeEnd = offset + readUI16();
					FunctionValue function = new FunctionValue(this, offset, codeEnd, target, 4, paramCount, paramRegisters, paramNames, 42);
					if (!name.equals("")) {
						target.setNamed(name, function);
					} else {
						stack[stackPointer++] = function;
					}
					offset = codeEnd;
					break;
				}

				// Branch
				case 157: // if
					o = stack[--stackPointer];
					// Version 5 tests the value as a boolean. Other versions branch when the
					// numeric value is non-zero and the value is not the undefined value. The
					// offset is read only when the branch is taken; otherwise offset already
					// points past the payload.
					if (swfVersion == 5) {
						if (o.booleanValue()) offset += readSI16();
						break;
					}
					if (o.floatValue() != 0.0F && o != undefinedValue) offset += readSI16();
					break;

				/* Timeline */
				case 159: { // goto frame 2
					o = stack[--stackPointer];
					int flags = readUI8();
					int bias = 0;
					// With flag bit 2 and a frame of type code 3, a 16-bit scene bias is read and
					// added to the popped number object itself; flag bit 1 selects gotoAndPlay
					// over gotoAndStop.
					if ((flags & 2) != 0 && o.type == 3) {
						NumberValue frame = (NumberValue)o;
						int sceneBias = readUI16();
						frame.value += sceneBias;
					}
					arguments = new ArrayValue();
					arguments.push(o);
					if ((flags & 1) != 0) {
						target.invokeNamed("gotoAndPlay", arguments, false);
						break;
					}
					target.invokeNamed("gotoAndStop", arguments, false);
					break;
				}

				default:
					break;
			}
		}
		// Reaching end without an end or return action returns undefined.
		returned = false;
		return undefinedValue;
	}
}
