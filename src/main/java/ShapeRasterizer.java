/*
 * Turns SWF-style shape data into scanline edges in two passes. read decodes the bit-packed style
 * tables and shape records from a DataSource into the int array records. Each record there is
 * tagged 0 for a style change (flags, then payload) or 1 for an edge (1 with dx, dy for a line, or
 * 0 with two delta pairs for a curve). moveAbsolute, defineBitmapFill, defineLineStyle and
 * appendLineTo append the same encoding directly. buildEdges later resets pen and style state for
 * a PlayerState and replays the array: it resolves style tables into paints, transforms points,
 * and pushes fill edges and stroke outline edges onto the state's edgeList. Strokes become offset
 * polygons with arc joins and caps, and curves are split into y-monotone pieces before they are
 * stored.
 */
import java.awt.Point;
import java.util.Vector;

/**
 * Parses SWF shape records into a flat int[] of encoded commands and replays
 * that array into fill and stroke edge lists.
 */
class ShapeRasterizer extends Resource {
	/**
	 * Selects 16-bit extended style counts when it is 2 or above, and is handed to each readRgb
	 * call.
	 */
	int version;
	/**
	 * Bit-level source for parsing; read replaces this initial reader with the DataSource it is
	 * given.
	 */
	SwfBitReader bitReader;
	/**
	 * Rectangle read from the shape header; moveAbsolute and appendLineTo widen it by
	 * boundsPadding around each appended point.
	 */
	Rect bounds;
	/**
	 * Player state of the replay in progress; it receives the resolved paints in fills, the
	 * registered bitmaps and the built edgeList.
	 */
	PlayerState frame;
	/** Transform applied while replaying. */
	Matrix transform;
	/** Seeded from the player state and incremented for every new style table. */
	int frameBase;
	boolean drawing;
	/**
	 * True only while leftFill is non-null, which setFills ensures by moving a lone right fill
	 * into the left slot.
	 */
	boolean hasFill = false;
	/**
	 * Paints of the current fill table; slot 0 stays null, so a fill index of 0 resolves to no
	 * fill.
	 */
	GradientPaint[] fillStyles;
	/**
	 * Raw fill indices from the latest style change; they persist across edge records until a
	 * later style change replaces them.
	 */
	int leftFillIdx;
	int rightFillIdx;
	GradientPaint leftFill;
	GradientPaint rightFill;
	/**
	 * True between beginStroke and the closePath that ends the stroke; while set, each new edge is
	 * passed to drawLine.
	 */
	boolean lineActive = false;
	GradientPaint[] lineStyles;
	/**
	 * Stroke widths after transform.scaleLength, parallel to lineStyles and indexed the same way.
	 */
	int[] lineWidths;
	int lineStyleIdx;
	/**
	 * Paint and width (at least 4) of the stroke in progress.
	 */
	GradientPaint strokeFill;
	int strokeWidth;
	/**
	 * Bit widths of fill and line indices in style-change records; they are read after the first
	 * table and read again after each new table.
	 */
	int fillIndexBits;
	int lineIndexBits;
	/**
	 * Single edge reused by lineTo and curveTo; the stroke and fill passes copy it before
	 * splitting or snapping it.
	 */
	EdgeBase currentEdge;
	/**
	 * False until the first non-degenerate segment of the current stroke has recorded its start
	 * sides.
	 */
	boolean started;
	/**
	 * Recursion depth of curve halving in drawSegment, capped at 5, so one curve yields at most 32
	 * stroke pieces.
	 */
	int subdivideDepth;
	/** Current pen position in shape coordinates. */
	Point pen;
	/** Current pen position after transformation. */
	Point devicePen;
	/** Transformed control point of the current curve. */
	Point deviceControl;
	/** Transformed end point of the current segment. */
	Point deviceEnd;
	/** End of the last stroked edge, drawn as a dot if no segment was stroked; Integer.MIN_VALUE when unset. */
	Point lastEnd;
	/** Offset point on the right side at the end of the previous stroke segment. */
	Point prevRight;
	/** Offset point on the left side at the end of the previous stroke segment. */
	Point prevLeft;
	/** End point of the previous stroke segment. */
	Point prevEnd;
	/** Offset point on the right side at the start of the stroke. */
	Point firstRight;
	/** Offset point on the left side at the start of the stroke. */
	Point firstLeft;
	/** Point where the stroke started. */
	Point strokeStart;
	/** Last point appended to the record array. */
	Point bufPt;
	/** Last absolute move appended to the record array. */
	Point moveOrigin;
	/** Padding added around appended points when growing the bounds. */
	int boundsPadding;
	/**
	 * Length of records; ensureCapacity keeps at least two slots beyond each requested amount.
	 */
	int capacity;
	/**
	 * Next free slot while parsing or appending, whereas readIndex is the replay cursor that
	 * resetState rewinds.
	 */
	int writeIndex;
	int readIndex;
	/**
	 * A style-change record is 0, then flags, then the fields the flags select; an edge record is
	 * 1, then either 1, dx, dy or 0, control dx, dy, anchor dx, dy. A style change with flags 0
	 * ends the shape.
	 */
	int[] records;

	ShapeRasterizer(int version) {
		super.kind = 2;
		this.version = version;
		bitReader = new SwfBitReader();
		bounds = new Rect();
		currentEdge = new EdgeBase();
		drawing = false;
		lastEnd = new Point(0, 0);
		prevRight = new Point(0, 0);
		prevLeft = new Point(0, 0);
		pen = new Point(0, 0);
		devicePen = new Point(0, 0);
		deviceControl = new Point(0, 0);
		deviceEnd = new Point(0, 0);
		prevEnd = new Point(0, 0);
		firstRight = new Point(0, 0);
		firstLeft = new Point(0, 0);
		strokeStart = new Point(0, 0);
		bufPt = new Point(0, 0);
		moveOrigin = new Point(0, 0);
		fillStyles = new GradientPaint[1];
		lineStyles = new GradientPaint[1];
		lineWidths = new int[1];
	}

	/** Parses the shape data of the source into the record array and returns the resource size. */
	int read(DataSource source) {
		// From here on, the style and record parsers read through this source.
		bitReader = source;
		// The first 16-bit value is kept in size, returned, and later shifted into the high half
		// of the placement id.
		super.size = source.readUI16();
		bounds = source.readRect();
		// The opening 0, 16 pair is a style-change record carrying only the new-styles flag, so
		// replay loads the first tables through the same path as later ones.
		ensureCapacity(20);
		records[writeIndex++] = 0;
		records[writeIndex++] = 16;
		readStyles();
		readRecords();
		return super.size;
	}

	/** Parses the bit-packed shape records into the encoded record array. */
	void readRecords() {
		int unsafe = ScriptObject.unsafeFlag;
		// The two 4-bit index widths start on a byte boundary after the style tables.
		bitReader.alignToByte();
		fillIndexBits = bitReader.readBits(4);
		lineIndexBits = bitReader.readBits(4);
		while (true) {
			// Reserves room for the largest single record: tag, flags, two move values and three
			// indices make seven ints.
			ensureCapacity(8);
			int recordType;
			if (bitReader.readBits(1) == 0) {
				records[writeIndex++] = 0;
				// Five flag bits: 1 move, 2 left fill, 4 right fill, 8 line style, 16 new style
				// tables; all zero marks the end.
				int flags = bitReader.readBits(5);
				records[writeIndex++] = flags;
				recordType = flags;
				if (unsafe == 0) {
					// The 0, 0 pair already written is the terminator that playRecords stops on.
					if (recordType == 0) {
						return;
					}
					if ((flags & 1) != 0) {
						// Both move coordinates share one 5-bit size field and are stored as
						// absolute values.
						int nbits = bitReader.readBits(5);
						records[writeIndex++] = bitReader.readSignedBits(nbits);
						records[writeIndex++] = bitReader.readSignedBits(nbits);
					}
					if ((flags & 2) != 0) {
						records[writeIndex++] = bitReader.readBits(fillIndexBits);
					}
					if ((flags & 4) != 0) {
						records[writeIndex++] = bitReader.readBits(fillIndexBits);
					}
					if ((flags & 8) != 0) {
						records[writeIndex++] = bitReader.readBits(lineIndexBits);
					}
					if ((flags & 16) == 0) {
						continue;
					}
					// New tables are written inline after the indices, and the stream repeats the
					// two 4-bit widths after each new table.
					readStyles();
					bitReader.alignToByte();
					fillIndexBits = bitReader.readBits(4);
					lineIndexBits = bitReader.readBits(4);
					if (unsafe == 0) {
						continue;
					}
					records[writeIndex++] = 1;
					recordType = bitReader.readBits(1);
				}
			} else {
				records[writeIndex++] = 1;
				recordType = bitReader.readBits(1);
			}
			// Here recordType holds the straight flag: 1 means a line, 0 a curve.
			if (recordType != 0) {
				records[writeIndex++] = 1;
				// Field sizes are stored minus 2, so a size field of 0 gives 2-bit signed deltas.
				int nbits = bitReader.readBits(4) + 2;
				// General line flag: both deltas are present.
				if (bitReader.readBits(1) != 0) {
					records[writeIndex++] = bitReader.readSignedBits(nbits);
					records[writeIndex++] = bitReader.readSignedBits(nbits);
					if (unsafe == 0) {
						continue;
					}
				}
				// Vertical flag: only dy is stored and dx is written as 0; otherwise only dx is
				// stored and dy is 0, so replay always sees two deltas.
				if (bitReader.readBits(1) != 0) {
					records[writeIndex++] = 0;
					records[writeIndex++] = bitReader.readSignedBits(nbits);
					if (unsafe == 0) {
						continue;
					}
				}
				records[writeIndex++] = bitReader.readSignedBits(nbits);
				records[writeIndex++] = 0;
				if (unsafe == 0) {
					continue;
				}
			}
			// Curve: control delta, then anchor delta, each relative to the point before it.
			records[writeIndex++] = 0;
			int nbits = bitReader.readBits(4) + 2;
			records[writeIndex++] = bitReader.readSignedBits(nbits);
			records[writeIndex++] = bitReader.readSignedBits(nbits);
			records[writeIndex++] = bitReader.readSignedBits(nbits);
			records[writeIndex++] = bitReader.readSignedBits(nbits);
		}
	}

	/** Decodes fill and line style tables into the record array. */
	boolean readStyles() {
		int unsafe = ScriptObject.unsafeFlag;
		// A count byte of 255 escapes to a 16-bit count only for version 2 and later; earlier
		// versions take 255 literally.
		int styleCount = bitReader.readUI8();
		if (styleCount == 255 && version >= 2) {
			styleCount = bitReader.readUI16();
		}
		// The count goes into the spare slots that the caller's earlier ensureCapacity reserved.
		records[writeIndex++] = styleCount;
		// 24 ints per fill is 1 type + 6 matrix entries + 1 stop count + 8 ratio-color pairs, and
		// the extra 1 is for the line count.
		ensureCapacity(styleCount * 24 + 1);
		int counter = 1;
		boolean check;
		if (unsafe != 0) {
			check = false;
		} else {
			check = true;
		}
		while (true) {
			int flags;
			int tested;
			int mask;
			// Alternates a bound test with one fill read; counter runs from 1 to styleCount.
			if (check) {
				if (counter <= styleCount) {
					check = false;
					continue;
				}
				// After the last fill comes the line style table, with the same 255 escape.
				flags = bitReader.readUI8();
				tested = flags;
				mask = 255;
				if (unsafe == 0) {
					// the line style table follows the fill styles
					if (tested == mask && version >= 2) {
						flags = bitReader.readUI16();
					}
					records[writeIndex++] = flags;
					// Each line style takes exactly two ints, width then color.
					ensureCapacity(flags * 2);
					int i = 1;
					boolean checkLine;
					if (unsafe != 0) {
						checkLine = false;
					} else {
						checkLine = true;
					}
					while (true) {
						if (checkLine) {
							if (i > flags) {
								return true;
							}
							checkLine = false;
							continue;
						}
						// The width is stored raw here; buildStyles scales it on replay.
						records[writeIndex++] = bitReader.readUI16();
						records[writeIndex++] = bitReader.readRgb(version);
						i++;
						checkLine = true;
					}
				}
			} else {
				// Fill type byte: bit 16 marks a gradient, bit 64 a bitmap, and anything else a
				// solid color.
				flags = bitReader.readUI8();
				records[writeIndex++] = flags;
				tested = flags;
				mask = 16;
			}
			if ((tested & mask) != 0) {
				// Gradient layout is six matrix ints, the stop count, then ratio and color per
				// stop, which is the order buildStyles reads back.
				Matrix rawMatrix = bitReader.readMatrix();
				records[writeIndex++] = rawMatrix.a;
				records[writeIndex++] = rawMatrix.b;
				records[writeIndex++] = rawMatrix.c;
				records[writeIndex++] = rawMatrix.d;
				records[writeIndex++] = rawMatrix.e;
				records[writeIndex++] = rawMatrix.f;
				int stopCount = bitReader.readUI8();
				records[writeIndex++] = stopCount;
				int stop = 0;
				boolean checkStop;
				if (unsafe != 0) {
					checkStop = false;
				} else {
					checkStop = true;
				}
				while (true) {
					if (checkStop) {
						if (stop >= stopCount) {
							break;
						}
						checkStop = false;
					} else {
						records[writeIndex++] = bitReader.readUI8();
						records[writeIndex++] = bitReader.readRgb(version);
						stop++;
						checkStop = true;
					}
				}
			} else if ((flags & 64) != 0) {
				// Bitmap layout is the 16-bit resource id, then six matrix ints; no color follows.
				records[writeIndex++] = bitReader.readUI16();
				Matrix rawMatrix = bitReader.readMatrix();
				records[writeIndex++] = rawMatrix.a;
				records[writeIndex++] = rawMatrix.b;
				records[writeIndex++] = rawMatrix.c;
				records[writeIndex++] = rawMatrix.d;
				records[writeIndex++] = rawMatrix.e;
				records[writeIndex++] = rawMatrix.f;
				if (unsafe != 0) {
					records[writeIndex++] = bitReader.readRgb(version);
				}
			} else {
				records[writeIndex++] = bitReader.readRgb(version);
			}
			counter++;
			check = true;
		}
	}

	/** Creates a player state for this shape and registers it. */
	void place(Bundle bundle, Bitmap placement, int depth) {
		// Packs the header value into the high half and the placement's id into the low half; for
		// example, 5 and 3 give 0x50003.
		int id = (super.size << 16) | placement.id;
		bundle.layer.insertIntoBucket(new PlayerState(bundle.owner, bundle.layer, this, id, placement, depth));
	}

	/** Replays the encoded record array into the accumulated edge list. */
	void buildEdges(PlayerState state) {
		// A shape that was never read or appended to has no records and produces no edges.
		if (records == null) {
			return;
		}
		// Pen, cursor and styles are reset first, so repeated replays of the same records start
		// alike.
		resetState(state, state.globalMatrix);
		playRecords();
	}

	/** Prepares the shape state for a fresh replay. */
	void resetState(PlayerState state, Matrix transform) {
		frame = state;
		this.transform = transform;
		// Keeps the state's scale in the high 16 bits; playRecords adds 1 per new style table, so
		// the low half counts tables.
		frameBase = state.scale << 16;
		readIndex = 0;
		lastEnd.setLocation(0, 0);
		prevRight.setLocation(0, 0);
		prevLeft.setLocation(0, 0);
		pen.setLocation(0, 0);
		// The device pen must match the shape origin, so an edge before any move starts at the
		// transformed origin.
		this.transform.transformPoint(pen, devicePen);
		deviceControl.setLocation(0, 0);
		deviceEnd.setLocation(0, 0);
		prevEnd.setLocation(0, 0);
		firstRight.setLocation(0, 0);
		firstLeft.setLocation(0, 0);
		strokeStart.setLocation(0, 0);
		// No fill or stroke is active until a style change selects one, so edges before that add
		// nothing.
		hasFill = false;
		lineActive = false;
		rightFill = null;
		leftFill = null;
		lineStyleIdx = 0;
		rightFillIdx = 0;
		leftFillIdx = 0;
	}

	/** Interprets the encoded command stream and emits edge geometry. */
	void playRecords() {
		int unsafe = ScriptObject.unsafeFlag;
		while (true) {
			int command;
			// Mirrors the encoding written by readRecords and the append methods, consuming the
			// same number of ints per record.
			if (records[readIndex++] == 0) {
				int flags = records[readIndex++];
				command = flags;
				if (unsafe == 0) {
					// End of shape: an open stroke still needs its end caps or closing joins.
					if (command == 0) {
						if (lineActive) {
							closePath();
						}
						return;
					}
					if ((flags & 1) != 0) {
						// Java evaluates arguments left to right, so the first int is x and the
						// second is y.
						moveTo(records[readIndex++], records[readIndex++]);
					}
					if ((flags & 2) != 0) {
						leftFillIdx = records[readIndex++];
					}
					if ((flags & 4) != 0) {
						rightFillIdx = records[readIndex++];
					}
					if ((flags & 8) != 0) {
						lineStyleIdx = records[readIndex++];
					}
					if ((flags & 16) != 0) {
						// New tables follow the indices in the stream, so buildStyles must run
						// here to keep readIndex aligned.
						frameBase++;
						buildStyles();
					}
					// A change to either fill index re-resolves both paints, since setFills may
					// move a lone right fill into the left slot.
					if ((flags & 6) != 0) {
						setFills(styleAt(fillStyles, leftFillIdx), styleAt(fillStyles, rightFillIdx));
					}
					// A move (1) or a line style change (8) restarts the stroke; setLineStyle
					// closes the open one, so joins never bridge a move.
					if ((flags & 9) == 0) {
						continue;
					}
					// An out-of-range index gives width 0 and a null paint, and the null paint
					// ends stroking.
					int lineWidth = (lineStyleIdx >= 0 && lineStyleIdx < lineWidths.length) ? lineWidths[lineStyleIdx] : 0;
					setLineStyle(lineWidth, styleAt(lineStyles, lineStyleIdx));
					if (unsafe == 0) {
						continue;
					}
					command = records[readIndex++];
				}
			} else {
				command = records[readIndex++];
			}
			if (command != 0) {
				// A nonzero sub-tag is a line with two deltas; zero is a curve with four.
				lineTo(records[readIndex++], records[readIndex++]);
				if (unsafe == 0) {
					continue;
				}
			}
			curveTo(records[readIndex++], records[readIndex++], records[readIndex++], records[readIndex++]);
		}
	}

	/** Returns the style at the given index, or null if the index is outside the table. */
	private static GradientPaint styleAt(GradientPaint[] styles, int index) {
		// Indices come straight from the stream, so bad ones map to null, which setFills and
		// setLineStyle treat as no paint.
		if (styles == null || index < 0 || index >= styles.length) {
			return null;
		}
		return styles[index];
	}

	/** Decodes fill and line style blocks from the record array. */
	void buildStyles() {
		int unsafe = ScriptObject.unsafeFlag;
		// Reads back the table layout that readStyles wrote; a fill count of 0 skips straight to
		// the line table.
		int fillCount = records[readIndex++];
		int index = 0;
		int stage;
		if (fillCount != 0) {
			// One extra slot lets stream indices start at 1 while slot 0 stays null.
			fillStyles = new GradientPaint[fillCount + 1];
			index = 1;
			if (unsafe != 0) {
				stage = 0;
			} else {
				stage = 1;
			}
		} else {
			stage = 2;
		}
		while (true) {
			int flags;
			// Stage 1 tests the bound, stage 0 reads one fill type, and any other stage reads the
			// line table and returns.
			switch (stage) {
			case 0:
				flags = records[readIndex++];
				break;
			case 1:
				if (index > fillCount) {
					stage = 2;
					continue;
				}
				stage = 0;
				continue;
			default:
				index = records[readIndex++];
				flags = index;
				if (unsafe == 0) {
					// line styles: width and color each
					if (flags != 0) {
						// Line styles also start at slot 1; slot 0 and out-of-range indices
						// resolve to no stroke.
						lineStyles = new GradientPaint[index + 1];
						lineWidths = new int[index + 1];
						int line = 1;
						boolean check;
						if (unsafe != 0) {
							check = false;
						} else {
							check = true;
						}
						while (true) {
							if (check) {
								if (line > index) {
									return;
								}
								check = false;
							} else {
								int width = records[readIndex++];
								// Widths are scaled by the current transform, so the stored widths
								// are in device units.
								lineWidths[line] = transform.scaleLength(width);
								GradientPaint lineStyle = new GradientPaint(records[readIndex++]);
								lineStyle.nonZeroWinding = true;
								if (frame.colorTransform != null) {
									frame.colorTransform.recolorSolid(lineStyle);
								}
								lineStyles[line] = lineStyle;
								// Every resolved paint is also collected in the state's fills
								// list.
								frame.fills.addElement(lineStyle);
								line++;
								check = true;
							}
						}
					}
					return;
				}
				break;
			}
			GradientPaint style;
			fill: {
				if ((flags & 16) != 0) {
					Matrix decoded = new Matrix();
					decoded.a = records[readIndex++];
					decoded.b = records[readIndex++];
					decoded.c = records[readIndex++];
					decoded.d = records[readIndex++];
					decoded.e = records[readIndex++];
					decoded.f = records[readIndex++];
					int stopCount = records[readIndex++];
					int[] colors = new int[stopCount];
					int[] ratios = new int[stopCount];
					int stop = 0;
					boolean check;
					if (unsafe != 0) {
						check = false;
					} else {
						check = true;
					}
					while (true) {
						if (check) {
							if (stop >= stopCount) {
								ramp: {
									// Type exactly 16 gets LookupSpan; any other gradient type,
									// such as 18, gets RadialLookupSpan.
									if (flags == 16) {
										style = new LookupSpan();
										if (unsafe == 0) {
											break ramp;
										}
									}
									style = new RadialLookupSpan();
								}
								// The ramp is built only after all pairs are read, from the stops,
								// the gradient matrix and the current transform.
								style.buildRamp(stopCount, colors, ratios, decoded, transform);
								if (frame.colorTransform != null) {
									frame.colorTransform.recolorRamp(style);
									if (unsafe != 0) {
										break;
									}
								}
								break fill;
							}
							check = false;
						} else {
							ratios[stop] = records[readIndex++];
							colors[stop] = records[readIndex++];
							stop++;
							check = true;
						}
					}
				}
				if ((flags & 64) != 0) {
					int fillId = records[readIndex++];
					Matrix decoded = new Matrix();
					decoded.a = records[readIndex++];
					decoded.b = records[readIndex++];
					decoded.c = records[readIndex++];
					decoded.d = records[readIndex++];
					decoded.e = records[readIndex++];
					decoded.f = records[readIndex++];
					BitmapSampler sampler = new BitmapSampler();
					style = sampler;
					Resource res = super.context.lookup(fillId);
					// Only a resource of kind 1 is cast to Mipmap.
					if (res == null || res.kind != 1) {
						style = new GradientPaint(0); // no such image: the fill draws nothing
						break fill;
					}
					sampler.image = (Mipmap) res;
					if (frame.bitmaps == null) {
						frame.bitmaps = new Vector<>(1, 5);
					}
					// Each image is acquired once per state, however many fills use it, while
					// touch runs on every use.
					if (frame.bitmaps.indexOf(sampler.image) == -1) {
						frame.bitmaps.addElement(sampler.image);
						sampler.image.acquire();
					}
					sampler.image.touch();
					sampler.fillType = flags;
					// The transform, with its translation shifted left 16 bits, is concatenated
					// with a scale matrix having a and d at 16384; the fill matrix gets the same
					// shift before both are combined.
					Matrix toPixels = new Matrix();
					toPixels.a = toPixels.d = 16384;
					Matrix base = new Matrix(transform);
					base.e <<= 16;
					base.f <<= 16;
					Matrix combined = Matrix.concat(base, toPixels);
					decoded.e <<= 16;
					decoded.f <<= 16;
					// Inverting the combined matrix yields the mapping the sampler uses from
					// device positions back into the image.
					sampler.imageMatrix = Matrix.concat(decoded, combined).invert();
					transform.updateRotation();
					float rot = transform.rotation;
					// Smoothing is turned on for any rotation other than 0 or 180 degrees, or when
					// transform.a differs from 13107.
					if (rot != 0.0F && rot != 180.0F || transform.a != 13107) {
						sampler.smooth = true;
					}
					sampler.stepX = sampler.imageMatrix.a;
					sampler.stepY = sampler.imageMatrix.b;
					if (frame.colorTransform != null && frame.colorTransform.mode != 0) {
						sampler.transform = frame.colorTransform;
					}
					// Without a color transform, an unloaded image leaves translucent unset; a
					// loaded image or an active color transform sets it.
					if (sampler.transform == null && !sampler.image.loaded) {
						break fill;
					}
					sampler.translucent = true;
					if (unsafe == 0) {
						break fill;
					}
				}
				style = new GradientPaint(records[readIndex++]);
				if (frame.colorTransform != null) {
					frame.colorTransform.recolorSolid(style);
				}
			}
			// Slots are filled from index 1 up to fillCount in stream order.
			fillStyles[index] = style;
			frame.fills.addElement(style);
			index++;
			stage = 1;
		}
	}

	/** Starts a stroke with the given width and paint. */
	final void beginStroke(int width, GradientPaint fill) {
		started = false;
		// Widths below 4 are raised to 4, so a zero-width line still draws.
		strokeWidth = Math.max(4, width);
		strokeFill = fill;
		// MIN_VALUE marks that no edge has been stroked yet, so closePath draws no dot for a
		// stroke that had no edges.
		lastEnd.y = Integer.MIN_VALUE;
		lastEnd.x = Integer.MIN_VALUE;
	}

	/** Strokes one edge and remembers its end point for a lone dot. */
	final void drawLine(EdgeBase edge) {
		// The end is recorded before the degenerate check, so a stroke made only of zero-length
		// edges can still end as a dot.
		lastEnd.x = edge.x2;
		lastEnd.y = edge.y2;
		// An edge whose three points coincide has no direction for offsets and is skipped.
		if (edge.x0 == edge.x2 && edge.y0 == edge.y2 && edge.x0 == edge.x1 && edge.y0 == edge.y1) {
			return;
		}
		// clampEdge works on a copy, so currentEdge stays unchanged for the fill pass that
		// emitPending runs afterwards.
		drawSegment(clampEdge(edge));
	}

	/** Converts a stroke edge into offset polygon edges and joins it to the previous one; long curves are split first. */
	final void drawSegment(EdgeBase edge) {
		int unsafe = ScriptObject.unsafeFlag;
		// Curves are halved while their approximate length exceeds 6 and twice that length exceeds
		// the chord, at most 5 levels deep.
		if (!edge.straight && subdivideDepth < 5) {
			int length = edge.approxLength();
			if (length > 6 && 2 * length > Matrix.hypotenuse(edge.x0 - edge.x2, edge.y0 - edge.y2)) {
				EdgeBase halfA = new EdgeBase(edge);
				// 32768 is one half in the 16.16 parameter that split takes, as addEdge's computed
				// split point shows.
				EdgeBase halfB = halfA.split(32768);
				subdivideDepth++;
				drawSegment(halfA);
				drawSegment(halfB);
				subdivideDepth--;
				return;
			}
		}
		int half = strokeWidth / 2;
		// The start normal is the start tangent (control minus start) rotated a quarter turn; if
		// the control coincides with the start, the chord is used.
		int offX = edge.y1 - edge.y0;
		int offY = edge.x0 - edge.x1;
		if (offX == 0 && offY == 0) {
			offX = edge.y2 - edge.y0;
			offY = edge.x0 - edge.x2;
		}
		int dist = Matrix.hypotenuse(offX, offY);
		if (dist > 0) {
			// Scales the normal to half the stroke width in 16.16 with rounding; for example, half
			// 10 and normal (30, 40) at distance 50 give mult 13107 and offset (6, 8).
			int mult = (int) (((long) half << 16) / dist);
			offX = (int) ((long) mult * offX + 32768L >> 16);
			offY = (int) ((long) mult * offY + 32768L >> 16);
		}
		int offX2;
		int offY2;
		// Curves get their own end normal from the end tangent, while a straight edge reuses the
		// start offset.
		if (!edge.straight || unsafe != 0) {
			offX2 = edge.y2 - edge.y1;
			offY2 = edge.x1 - edge.x2;
			if (offX2 == 0 && offY2 == 0) {
				offX2 = edge.y2 - edge.y0;
				offY2 = edge.x0 - edge.x2;
			}
			dist = Matrix.hypotenuse(offX2, offY2);
			if (dist > 0) {
				int mult2 = (int) (((long) half << 16) / dist);
				offX2 = (int) ((long) mult2 * offX2 + 32768L >> 16);
				offY2 = (int) ((long) mult2 * offY2 + 32768L >> 16);
			}
		} else {
			offX2 = offX;
			offY2 = offY;
		}
		Point a = new Point(edge.x0 + offX, edge.y0 + offY);
		Point b = new Point(edge.x2 + offX2, edge.y2 + offY2);
		Point c = new Point(edge.x0 - offX, edge.y0 - offY);
		Point d = new Point(edge.x2 - offX2, edge.y2 - offY2);
		// Straight sides are emitted in opposite directions, b to a and c to d, as the two long
		// sides of an outline around the segment.
		if (edge.straight) {
			addLine(b, a);
			addLine(c, d);
		}
		if (!edge.straight || unsafe != 0) {
			// Curved sides are offset copies of the edge through the side points; the a-b side is
			// reversed to match the b-to-a direction of the straight case.
			addEdge(new EdgeBase(edge, a, b).reversed(), true, 0);
			addEdge(new EdgeBase(edge, c, d), true, 0);
		}
		// The first segment stores its start sides for the caps or closing joins in closePath;
		// later segments join their start sides to the previous end sides around the shared point.
		if (!started) {
			firstLeft.x = a.x;
			firstLeft.y = a.y;
			strokeStart.x = edge.x0;
			strokeStart.y = edge.y0;
			firstRight.x = c.x;
			firstRight.y = c.y;
			started = true;
			if (unsafe != 0) {
				drawJoin(a, prevLeft, prevEnd);
				drawJoin(prevRight, c, prevEnd);
			}
		} else {
			drawJoin(a, prevLeft, prevEnd);
			drawJoin(prevRight, c, prevEnd);
		}
		// The saved end sides become the join inputs for the next segment.
		prevLeft.x = b.x;
		prevLeft.y = b.y;
		prevEnd.x = edge.x2;
		prevEnd.y = edge.y2;
		prevRight.x = d.x;
		prevRight.y = d.y;
	}

	/** Renders a join between two stroke endpoints as a polyline or arc. */
	final void drawJoin(Point from, Point endPt, Point center) {
		int unsafe = ScriptObject.unsafeFlag;
		// Side points 4 units apart or less are joined by a single straight line.
		if (Matrix.hypotenuse(from.x - endPt.x, from.y - endPt.y) > 4) {
			double curAngle = Math.atan2(from.y - center.y, from.x - center.x);
			double targetAngle = Math.atan2(endPt.y - center.y, endPt.x - center.x);
			boolean check;
			if (unsafe != 0) {
				check = false;
			} else {
				check = true;
			}
			while (true) {
				double base;
				double step;
				if (check) {
					// Adds 2π until curAngle is at least targetAngle, so the sweep from curAngle
					// down to targetAngle is not negative.
					if (curAngle < targetAngle) {
						check = false;
						continue;
					}
					double diff = curAngle - targetAngle;
					base = diff;
					step = 0.10000000149011612;
					if (unsafe == 0) {
						// Only sweeps above 0.1 and up to a limit just above π become arcs, so a
						// half-turn still qualifies; other sweeps fall through to one straight
						// line.
						if (base > step && diff <= 3.1415926535898) {
							// The radius comes from integer division, so a width of 5 gives 2.
							double radius = strokeWidth / 2;
							// Aims for about one segment per 3 units of arc, at most 16; for
							// example, radius 20 and a quarter turn (1.5708) give 31 / 3 = 10
							// segments.
							int segs = (int) (radius * diff) / 3;
							Point startPt = new Point(from.x, from.y);
							Point endPtDraw = new Point(0, 0);
							if (segs > 1) {
								if (segs > 16) {
									segs = 16;
								}
								// Angles step downward from curAngle; segs - 1 points are placed
								// on the circle and the last line goes straight to endPt, so 10
								// segments draw 9 points and 10 lines.
								double stepA = -diff / segs;
								double curA = curAngle + stepA;
								segs--;
								boolean checkSegment;
								if (unsafe != 0) {
									checkSegment = false;
								} else {
									checkSegment = true;
								}
								while (true) {
									if (checkSegment) {
										int remaining = segs;
										segs = remaining - 1;
										if (remaining <= 0) {
											break;
										}
										checkSegment = false;
									} else {
										endPtDraw.x = (int) (radius * Math.cos(curA)) + center.x;
										endPtDraw.y = (int) (radius * Math.sin(curA)) + center.y;
										addLine(startPt, endPtDraw);
										startPt.setLocation(endPtDraw);
										curA += stepA;
										checkSegment = true;
									}
								}
							}
							// When the count is 0 or 1, this is the only line drawn.
							addLine(startPt, endPt);
							return;
						}
						break;
					}
				} else {
					base = curAngle;
					step = 6.283185307179586;
				}
				curAngle = base + step;
				check = true;
			}
		}
		addLine(from, endPt);
	}

	/** Finishes the current stroke with joins at both ends; a stroke without segments becomes a dot. */
	final void closePath() {
		if (started) {
			// A stroke ending where it began is closed: its final end sides are joined to its
			// first start sides instead of being capped.
			if (strokeStart.x == prevEnd.x && strokeStart.y == prevEnd.y) {
				drawJoin(firstLeft, prevLeft, prevEnd);
				drawJoin(prevRight, firstRight, prevEnd);
			} else {
				// Open stroke: each end gets a half-turn join from one side to the other around
				// its end point, forming a round cap.
				drawJoin(firstLeft, firstRight, strokeStart);
				drawJoin(prevRight, prevLeft, prevEnd);
			}
		} else if (lastEnd.x != Integer.MIN_VALUE) {
			// Nothing was stroked but an edge was seen, so two half-turn joins around lastEnd draw
			// a dot; width 5 puts the points 2 above and 3 below.
			int half = strokeWidth / 2;
			Point startPt = new Point(lastEnd.x, lastEnd.y - half);
			Point endPt = new Point(lastEnd.x, lastEnd.y + strokeWidth - half);
			drawJoin(startPt, endPt, lastEnd);
			drawJoin(endPt, startPt, lastEnd);
		}
	}

	/** Converts an edge to monotone y-intervals and inserts EdgeWalker objects. */
	void addEdge(EdgeBase edge, boolean stroke, int depth) {
		int unsafe = ScriptObject.unsafeFlag;
		int ctrlX = edge.x1;
		int ctrlY = edge.y1;
		int minX;
		int minY;
		int maxX;
		int maxY;
		// Endpoints are stored top first, and sign records the original direction.
		if (edge.y0 <= edge.y2) {
			minX = edge.x0;
			minY = edge.y0;
			maxX = edge.x2;
			maxY = edge.y2;
			if (unsafe != 0) {
				minX = edge.x2;
				minY = edge.y2;
				maxX = edge.x0;
				maxY = edge.y0;
			}
		} else {
			minX = edge.x2;
			minY = edge.y2;
			maxX = edge.x0;
			maxY = edge.y0;
		}
		if (!edge.straight) {
			clip: {
				// A control y outside the endpoints' y-range means the curve turns back
				// vertically.
				if (ctrlY < minY || ctrlY > maxY) {
					// Within 3 units, the control y is clamped to the nearer end instead of
					// splitting.
					if (ctrlY < minY && minY - ctrlY < 3) {
						ctrlY = minY;
						if (unsafe == 0) {
							break clip;
						}
					}
					if (ctrlY > maxY && ctrlY - maxY < 3) {
						ctrlY = maxY;
						if (unsafe == 0) {
							break clip;
						}
					}
					if (++depth <= 16) {
						// Splits where dy/dt is zero, t = (y0 - cy) / (y0 - 2cy + y2) in 16.16;
						// for example, y0 0, cy 100, y2 0 gives -100 / -200, which is 32768.
						int p = edge.y0 - ctrlY;
						int q = edge.y0 - 2 * ctrlY + edge.y2;
						EdgeBase first = new EdgeBase(edge);
						EdgeBase second = first.split((int) (((long) p << 16) / q));
						addEdge(first, stroke, depth);
						addEdge(second, stroke, depth);
						return;
					}
					// Past depth 16, the piece is dropped.
					return;
				}
			}
			// Monotone curves taller than 256 units are halved too, under the same depth limit of
			// 16.
			if (maxY - minY > 256) {
				if (++depth <= 16) {
					EdgeBase first = new EdgeBase(edge);
					EdgeBase second = first.split(32768);
					addEdge(first, stroke, depth);
					addEdge(second, stroke, depth);
				}
				return;
			}
		}
		// Horizontal pieces are dropped.
		if (minY == maxY) {
			return;
		}
		EdgeWalker s = new EdgeWalker();
		s.straight = edge.straight;
		s.x1 = ctrlX;
		s.y1 = ctrlY;
		s.x0 = minX;
		s.y0 = minY;
		s.x2 = maxX;
		s.y2 = maxY;
		// +1 when the edge ran downward as given, -1 when it ran upward.
		s.sign = ((edge.y0 <= edge.y2) ? 1 : -1);
		if (stroke) {
			// Stroke outline edges carry only the stroke paint; fill edges carry both side paints.
			s.leftFill = strokeFill;
			if (unsafe != 0) {
				s.leftFill = leftFill;
				s.rightFill = rightFill;
			}
		} else {
			s.leftFill = leftFill;
			s.rightFill = rightFill;
		}
		// Edges are prepended, so edgeList holds the newest first, linked through prevEdge.
		s.prevEdge = frame.edgeList;
		frame.edgeList = s;
	}

	/** Emits a straight edge between two points into the scan list. */
	final void addLine(Point p1, Point p2) {
		// Horizontal lines are dropped; others are stored top to bottom, with sign -1 when given
		// bottom to top.
		if (p1.y == p2.y) {
			return;
		}
		EdgeWalker s = new EdgeWalker();
		if (p1.y > p2.y) {
			s.sign = -1;
			s.setLine(p2, p1);
			if (ScriptObject.unsafeFlag != 0) {
				s.sign = 1;
				s.setLine(p1, p2);
			}
		} else {
			s.sign = 1;
			s.setLine(p1, p2);
		}
		// Only the stroke builders drawSegment and drawJoin call this, so the stroke paint is the
		// left fill.
		s.leftFill = strokeFill;
		s.prevEdge = frame.edgeList;
		frame.edgeList = s;
	}

	/** Moves the pen to an absolute position without drawing. */
	void moveTo(int x, int y) {
		pen.x = x;
		pen.y = y;
		// Positions are kept in shape coordinates and transformed on each step, so deltas are
		// summed before transformation.
		transform.transformPoint(pen, devicePen);
	}

	/** Draws a straight line relative to the current pen position. */
	void lineTo(int dx, int dy) {
		currentEdge.straight = true;
		pen.x += dx;
		pen.y += dy;
		transform.transformPoint(pen, deviceEnd);
		// The new end becomes the device-space start of the next edge.
		currentEdge.setLine(devicePen, deviceEnd);
		devicePen.x = deviceEnd.x;
		devicePen.y = deviceEnd.y;
		emitPending();
	}

	/** Draws a quadratic Bezier curve relative to the current pen position. */
	void curveTo(int dx1, int dy1, int dx2, int dy2) {
		currentEdge.straight = false;
		pen.x += dx1;
		pen.y += dy1;
		transform.transformPoint(pen, deviceControl);
		pen.x += dx2;
		pen.y += dy2;
		transform.transformPoint(pen, deviceEnd);
		currentEdge.setCurve(devicePen, deviceControl, deviceEnd);
		devicePen.x = deviceEnd.x;
		devicePen.y = deviceEnd.y;
		emitPending();
	}

	/** Dispatches the current edge to fill and stroke rasterization as needed. */
	void emitPending() {
		if (lineActive) {
			// Stroke first, then fill; the stroke path copies before changing the edge, so both
			// passes see the same geometry.
			drawLine(currentEdge);
		}
		if (hasFill) {
			addEdge(currentEdge, false, 0);
		}
	}

	/** Sets the left and right fill styles for subsequent geometry. */
	void setFills(GradientPaint left, GradientPaint right) {
		leftFill = left;
		rightFill = right;
		// A lone right fill is moved into the left slot, so addEdge only has to rely on leftFill;
		// for example, (null, P) becomes (P, null).
		if (leftFill == null && rightFill != null) {
			leftFill = rightFill;
			rightFill = null;
		}
		hasFill = (leftFill != null);
	}

	/** Begins or ends a stroke path based on the provided line style. */
	void setLineStyle(int width, GradientPaint fill) {
		if (lineActive) {
			// Any open stroke is finished first, so its caps use the old width and paint.
			closePath();
		}
		// A null paint ends stroking and leaves lineActive false.
		if (fill != null) {
			beginStroke(width, fill);
			lineActive = true;
			if (ScriptObject.unsafeFlag == 0) {
				return;
			}
		}
		lineActive = false;
	}

	/** Appends an absolute move and updates the running bounds. */
	void moveAbsolute(int x, int y) {
		ensureCapacity(4);
		// Writes a style-change record with only the move flag; its coordinates are absolute,
		// unlike edge deltas.
		records[writeIndex++] = 0;
		records[writeIndex++] = 1;
		records[writeIndex++] = x;
		records[writeIndex++] = y;
		bufPt.x = x;
		bufPt.y = y;
		moveOrigin.x = x;
		moveOrigin.y = y;
		// Bounds grow by boundsPadding on each side of the point, which defineLineStyle sets from
		// the line width.
		bounds.union(new Rect(x - boundsPadding, y - boundsPadding, x + boundsPadding, y + boundsPadding));
	}

	/** Appends a style change that defines one bitmap fill and selects it. */
	void defineBitmapFill(int id) {
		ensureCapacity(15);
		// Writes two records: a new table with one fill of type 65 (bitmap bit set, gradient bit
		// clear), the id, a matrix with 1310720 on the diagonal and zero line styles; then a style
		// change with flag 2 that selects left fill 1.
		records[writeIndex++] = 0;
		records[writeIndex++] = 16;
		records[writeIndex++] = 1;
		records[writeIndex++] = 65;
		records[writeIndex++] = id;
		records[writeIndex++] = 1310720;
		records[writeIndex++] = 0;
		records[writeIndex++] = 0;
		records[writeIndex++] = 1310720;
		records[writeIndex++] = 0;
		records[writeIndex++] = 0;
		records[writeIndex++] = 0;
		records[writeIndex++] = 0;
		records[writeIndex++] = 2;
		records[writeIndex++] = 1;
	}

	/** Appends a style change that defines one line style and selects it. */
	void defineLineStyle(int width, int color) {
		ensureCapacity(9);
		// Writes a new table with no fills and one line style of width times 20, followed by a
		// style change with flag 8 that selects line style 1.
		records[writeIndex++] = 0;
		records[writeIndex++] = 16;
		records[writeIndex++] = 0;
		records[writeIndex++] = 1;
		records[writeIndex++] = width * 20;
		records[writeIndex++] = color;
		records[writeIndex++] = 0;
		records[writeIndex++] = 8;
		records[writeIndex++] = 1;
		// The same scaled width pads later bounds updates.
		boundsPadding = width * 20;
	}

	/** Appends a straight edge to the given point and updates the running bounds. */
	void appendLineTo(int x, int y) {
		ensureCapacity(4);
		// Edge record for a straight general line, with deltas from the last appended point; for
		// example, going from (100, 100) to (130, 90) writes 30 and -10.
		records[writeIndex++] = 1;
		records[writeIndex++] = 1;
		records[writeIndex++] = x - bufPt.x;
		records[writeIndex++] = y - bufPt.y;
		bufPt.x = x;
		bufPt.y = y;
		bounds.union(new Rect(x - boundsPadding, y - boundsPadding, x + boundsPadding, y + boundsPadding));
	}

	/** Snaps long horizontal or vertical straight edges of thin strokes to a grid of four units. */
	EdgeBase clampEdge(EdgeBase edge) {
		int unsafe = ScriptObject.unsafeFlag;
		if (edge.straight) {
			// Only straight edges with stroke widths 4, 8 or 12 are snapped, and only when
			// vertical or horizontal and longer than 12 units.
			if (strokeWidth == 4 || strokeWidth == 12) {
				// Copies first, so currentEdge, which the fill pass uses next, keeps its exact
				// coordinates.
				edge = new EdgeBase(edge);
				int dy = edge.y0 - edge.y2;
				if (edge.x0 == edge.x2 && (dy <= 0 ? -dy : dy) > 12) {
					// Widths 4 and 12 move to 2 past a multiple of 4, so x 13 becomes 14.
					edge.x0 = edge.x2 = (edge.x0 & ~3) + 2;
					if (unsafe == 0) {
						return edge;
					}
				}
				if (dy != 0) {
					return edge;
				}
				int dx = edge.x0 - edge.x2;
				if ((dx <= 0 ? -dx : dx) <= 12) {
					return edge;
				}
				edge.y0 = edge.y2 = (edge.y0 & ~3) + 2;
				if (unsafe == 0) {
					return edge;
				}
			}
			if (strokeWidth == 8) {
				edge = new EdgeBase(edge);
				int dy = edge.y0 - edge.y2;
				if (edge.x0 == edge.x2 && (dy <= 0 ? -dy : dy) > 12) {
					// Addition binds tighter than &, so this is (x + 2) & ~3, a multiple of 4: x
					// 13 becomes 12 and x 14 becomes 16.
					edge.x0 = edge.x2 = edge.x0 + 2 & ~3;
					if (unsafe == 0) {
						return edge;
					}
				}
				if (dy == 0) {
					int dx = edge.x0 - edge.x2;
					if ((dx <= 0 ? -dx : dx) > 12) {
						edge.y0 = edge.y2 = edge.y0 + 2 & ~3;
					}
				}
			}
		}
		return edge;
	}

	/** Grows the record buffer if needed. */
	void ensureCapacity(int needed) {
		// First use allocates 50 ints and restarts writing at 0.
		if (records == null) {
			capacity = 50;
			writeIndex = 0;
			records = new int[capacity];
		}
		// Keeps needed + 2 spare by growing to double size or, if that is still short, to exactly
		// writeIndex + needed + 2; capacity 50 with writeIndex 45 and needed 10 grows to 100,
		// while writeIndex 40 and needed 200 grows to 242.
		if (capacity - writeIndex < needed + 2) {
			if (2 * capacity < writeIndex + needed + 2) {
				capacity = writeIndex + needed + 2;
			} else {
				capacity = 2 * capacity;
			}
			int[] grown = new int[capacity];
			// Only the written prefix is copied.
			System.arraycopy(records, 0, grown, 0, writeIndex);
			records = grown;
		}
	}

	/** Builds two linked vertical edges at left and right, spanning top to bottom, with the given paint. */
	static EdgeWalker makeBox(int left, int top, int right, int bottom, GradientPaint fill) {
		// s is the left side and t the right side, linked through prevEdge so s heads a two-edge
		// list; both run from top to bottom.
		EdgeWalker s = new EdgeWalker();
		EdgeWalker t = new EdgeWalker();
		s.prevEdge = t;
		Point p = new Point(left, top);
		Point q = new Point(left, bottom);
		s.setLine(p, q);
		// Reuses p and q by moving both to the right x.
		q.x = right;
		p.x = right;
		t.setLine(p, q);
		t.leftFill = fill;
		s.leftFill = fill;
		return s;
	}
}
