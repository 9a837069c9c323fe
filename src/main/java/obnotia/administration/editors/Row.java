/*
 * Lays out and paints one visual line of a paragraph as a horizontal box of text fragments, inline
 * images and ruby annotations. Before each layout pass, findImageChildView moves left- and
 * right-floated images to the row's ends, and fracturize splits children at spaces in justified
 * paragraphs. layoutMajorAxis then places children along X: it slides ruby text back over its base
 * and spreads leftover width into the gaps. baselineLayout and baselineRequirements handle Y,
 * giving floated images a token height that paint and paintChild later undo. Attributes, alignment
 * and part of the insets come from the parent view, which several methods cast to
 * CustomParagraphView.
 */
package obnotia.administration.editors;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.SizeRequirements;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

public class Row extends BoxView {
	/**
	 * Refreshed from the parent's getJustification each time getAlignment is asked for the X axis.
	 */
	int justification;

	Row(Element elem) {
		super(elem, X_AXIS);
	}

	/**
	 * When the default navigation finds no next position (-1) and pos lies before the row's end,
	 * the row's end offset is returned instead, so the caret can reach the end of the row; for
	 * example pos 10 in a row ending at 15 yields 15.
	 */
	public int getNextVisualPositionFrom(int pos, Position.Bias b,
			Shape a, int direction,
			Position.Bias[] biasRet)
			throws BadLocationException {
		int result = super.getNextVisualPositionFrom(pos, b, a, direction, biasRet);
		if (result == -1) {
			int rowEnd = getEndOffset();
			if (pos < rowEnd) {
				return rowEnd;
			}
		}
		return result;
	} 
	  
	public void layout(int width, int height) {
		// Floated images are moved before the layout arrays are filled; moving them during the
		// baseline layout would leave this pass's spans in replaced arrays.
		findImageChildView();
		// fracturize runs after the images are moved and before super.layout, so the split
		// fragments are the children whose spans this layout pass computes.
		fracturize();
		super.layout(width, height);
	}
	  
	/**
	 * Empty, so no children are built from the element; the row holds only the views placed into
	 * it with replace, insert or append.
	 */
	protected void loadChildren(ViewFactory f) {
	}

	/**
	 * A CSS line-height on the parent's attributes becomes the top inset when its text parses as a
	 * short integer, for example "20" gives 20. Any text Short.parseShort rejects falls back to
	 * the inset given to setInsets.
	 */
	public short getTopInset() {
	
		if (getAttributes() == null) {
			return super.getTopInset();
		}
	
		Object lineHeight = getAttributes().getAttribute(CSS.Attribute.LINE_HEIGHT);
	
		if (lineHeight != null) {
			try {
			
				return Short.parseShort(lineHeight.toString());
				
			} catch (Throwable thrd) {
			
			}
		}
		return super.getTopInset();
	}

	public short getBottomInset() {
		return super.getBottomInset();
	}

	/**
	 * Only stores the extra left inset that getLeftInset adds on top of the BoxView inset; no
	 * layout is triggered by this call.
	 */
	public void setLeftInsetAndUpdate(short l) {
		leftInset = l;
	}

	public void setRightInsetAndUpdate(short l) {
		rightInset = l;
	}
    /**
     * Extra insets added to the BoxView insets; getOffsetDifference also reads rightInset from
     * sibling rows.
     */
    short leftInset = 0;
	short rightInset = 0;
	/**
	 * Sums the BoxView inset, leftInset and, for the first row of its parent only, the CSS
	 * text-indent when it parses as a short. For example 2 + 10 + 20 gives 32; the cast to short
	 * wraps if the sum exceeds 32767.
	 */
	public short getLeftInset() {

		short additionalShift = 0;

		if (isFirstInParent()) {
			Object additionalCSSShift = getAttributes().getAttribute(CSS.Attribute.TEXT_INDENT);
			if (additionalCSSShift!=null) {
				try {
						additionalShift = Short.parseShort(additionalCSSShift.toString());
				} catch (Throwable thrd) {
				}
			}
		}
	
		return (short)(super.getLeftInset() + leftInset + additionalShift);
	}

	/**
	 * BoxView right inset plus the stored rightInset, cast to short.
	 */
	public short getRightInset() {
		return (short)(super.getRightInset() + rightInset);
	}    

	public void setInsets(short top, short left, short bottom, short right) {
		super.setInsets(top, left, bottom, right);
	}
 	
	/**
	 * A row has no style of its own: it reports its parent's attributes, or null when detached,
	 * and several methods skip their work on that null.
	 */
	public AttributeSet getAttributes() {
		View p = getParent();
		return (p != null ? p.getAttributes() : null);
	}

	/**
	 * For X, the parent's justification maps to 0 for left or justified, 1 for right and 0.5 for
	 * center. Other justifications and the Y axis use BoxView's alignment. Any exception, such as
	 * a parent that is not a CustomParagraphView, yields 0.
	 */
	public float getAlignment(int axis) {
	
		try {

			if (axis == View.X_AXIS) {
				justification = ((CustomParagraphView)getParent()).getJustification();
				switch (justification) {
					case StyleConstants.ALIGN_LEFT:
					case StyleConstants.ALIGN_JUSTIFIED:
						return 0f;
					case StyleConstants.ALIGN_RIGHT:
						return 1f;
					case StyleConstants.ALIGN_CENTER:
						return .5f;
				}
			}
			return super.getAlignment(axis);

		} catch (Throwable throwable) {

			return 0f;

		}
	}
	
	/**
	 * A child carrying the Ruby attribute is mapped inside its own child allocation, so ruby text
	 * keeps its raised position. A non-leaf child falls back to BoxView; every other case uses the
	 * row-height rectangle built below.
	 */
	public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
		Rectangle r = a.getBounds();
		View v = getViewAtPosition(pos, r);

		if (v!=null && v.getElement()!=null && v.getElement().getAttributes()!=null && v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null) {
			int index = ObnotiaUtilities.indexOfView(v);
			Shape childShape = getChildAllocation(index, a);
			if (childShape != null) {
				return v.modelToView(pos, childShape, b);
			}
		}
		if (v != null && !v.getElement().isLeaf()) {
			return super.modelToView(pos, a, b);
		}								
		
		// The result keeps the child's x and width but takes the row's top and height: a row at
		// y=40, height 20, with a glyph box at y=44, height 14, gives y=40, height 20. If super
		// returns null, the row's own bounds come back.
		r = a.getBounds();
		int height = r.height;
		int y = r.y;
		Shape loc = super.modelToView(pos, a, b);
		if (loc != null) {
			r = loc.getBounds();
		}
		r.height = height;
		r.y = y;
		return r;
	}

	/**
	 * Derived from the children, not the element: the smallest child start. With no children it
	 * returns Integer.MAX_VALUE while getEndOffset returns 0.
	 */
	public int getStartOffset() {
		int offs = Integer.MAX_VALUE;
		int n = getViewCount();
		for (int i = 0; i < n; i++) {
			View v = getView(i);
			offs = Math.min(offs, v.getStartOffset());
		}
		return offs;
	}
	/**
	 * The largest end offset among the children, or 0 when there are none.
	 */
	public int getEndOffset() {
		int offs = 0;
		int n = getViewCount();
		for (int i = 0; i < n; i++) {
			View v = getView(i);
			offs = Math.max(offs, v.getEndOffset());
		}
		return offs;
	}  	
	/**
	 * Splits children at spaces so each space starts a new child, which layoutMajorAxis can then
	 * widen. It runs only for justified attributes, and not when the parent holds a single row.
	 */
	private void fracturize() {
		if (getAttributes() == null) {
			return;
		}
		boolean justifiedAlignment = StyleConstants.getAlignment(getAttributes()) == StyleConstants.ALIGN_JUSTIFIED;
		if (justifiedAlignment == false) {
			return;
		}
		if (getParent() != null && getParent().getViewCount() == 1) {
			return;
		}
		int startOffset = getStartOffset();
		int endOffset = getEndOffset();
		String content = "";
		// If the text cannot be read, content stays empty, the space count is 0 and nothing is
		// split.
		try {

			content = getDocument().getText(startOffset, endOffset - startOffset);

		} catch (Exception e) {}
		int whiteSpaceCount = getWhiteSpaceCount(content);
		if (whiteSpaceCount < 1) {
			return;
		}	

		int[] whiteSpaceOffsets = getWhiteSpaceOffsets(content, startOffset);
		int currentSpaceIndex = 0;

		// split children at each space so justified rows can be spread out
		for (int i=0; i<getViewCount(); i++) {

			// getViewCount is re-read each pass because replace grows the list. The second
			// fragment lands at i+1 and is visited next, so it can be split again: a child 100-120
			// with spaces at 105 and 112 becomes 100-105, 105-112 and 112-120.
			View child = getView(i);

			// a space at or before the child's start, such as one that already starts a fragment,
			// needs no split
			while (currentSpaceIndex < whiteSpaceOffsets.length - 1 &&
				whiteSpaceOffsets[currentSpaceIndex] <= child.getStartOffset()) {
				currentSpaceIndex ++;
			}

			if(
				child.getStartOffset() < whiteSpaceOffsets[currentSpaceIndex] &&
				child.getEndOffset() > whiteSpaceOffsets[currentSpaceIndex]) {

				View first = child.createFragment(child.getStartOffset(), whiteSpaceOffsets[currentSpaceIndex]);
				View second = child.createFragment(whiteSpaceOffsets[currentSpaceIndex], child.getEndOffset());

				View[] repl = new View[2];
				repl[0] = first;
				repl[1] = second;

				// createFragment may hand back the child itself; the child is replaced only when
				// both pieces are new views.
				if (first!=child && second!=child) {
					replace(i, 1, repl);
				}

				currentSpaceIndex ++;
				// Stops once every space offset has been used.
				if (currentSpaceIndex >= whiteSpaceOffsets.length) {
					break;
				}
			}
		}
	}
  	/**
  	 * Counts only the ' ' character, not tabs or other whitespace; "a b  c" gives 3.
  	 */
  	private static int getWhiteSpaceCount(String content) {
		int result = 0;

		for  (int index = content.indexOf(' '); index>=0; index = content.indexOf(' ', index + 1)) {
			result ++;
		}

		return result;
	}

	/**
	 * Space positions turned into document offsets by adding shift: "ab cd" read from offset 50
	 * gives [52].
	 */
	private static int[] getWhiteSpaceOffsets(String content, int shift) {
		int cnt = getWhiteSpaceCount(content);
		int [] result = new int[cnt];
		int counter = 0;

		for  (int index = content.indexOf(' '); index>=0; index = content.indexOf(' ', index + 1)) {
			result[counter] = index + shift;
			counter++;
		}
		return result;
	}	
 
 	/**
 	 * Walks backward from the child before rtIndex, summing the spans of base children (Ruby
 	 * without RT). It stops at the first ruby-text child or non-ruby child, so it returns the
 	 * width of the base run just before the ruby text. For example, bases of 10 and 12 before the
 	 * ruby text give 22.
 	 */
 	int getPreviousRubySpan(int rtIndex, int [] spans) {
	 
	 int totalSpan = 0;
	 boolean outOfRT = false;
	 
	 for ( int i = rtIndex - 1; i>=0; i--) {
		 
		 View v = getView(i);
		 if (v!=null && v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null &&
			 v!=null && v.getElement().getAttributes().getAttribute(RubyTag.RT) != null) {
			 return totalSpan;
		 } else if (v != null && v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null) {
			 totalSpan += spans[i];
		 } else {
			 return totalSpan;
		 }
		 
	 }
	 
	 return totalSpan;
 }
 	int parentSpan = 0;

  	/**
  	 * Works in three stages. Preferred spans are first scaled toward the minimum or maximum spans
  	 * to meet targetSpan. Ruby-text children are then slid back so they overlap their base. For
  	 * justified rows on X, the leftover parent width is finally spread into the gaps. Any
  	 * Throwable is printed and ends the pass, leaving the arrays as far as they were filled.
  	 */
  	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		
		try {
		
			long minimum = 0;
			long maximum = 0;
			long preferred = 0;
			int n = getViewCount();
			for (int i = 0; i < n; i++) {
				View v = getView(i);
				spans[i] = (int) v.getPreferredSpan(axis);
				preferred += spans[i];
				minimum += v.getMinimumSpan(axis);
				maximum += v.getMaximumSpan(axis);
			}

			// The factor is the share of the available stretch or shrink room that is needed,
			// clamped to [-1, 1]. With target 300, preferred 250 and maximum 400 it is 50/150 ≈
			// 0.33, so each child grows by a third of its own room.
			long desiredAdjustment = targetSpan - preferred;
			float adjustmentFactor = 0f;
			if (desiredAdjustment != 0) {
				float maximumAdjustment = (desiredAdjustment > 0)
					? (maximum - preferred)
						: (preferred - minimum);
				if (maximumAdjustment == 0f) {
					adjustmentFactor = 0f;
				} else {
					adjustmentFactor = desiredAdjustment / maximumAdjustment;
					adjustmentFactor = Math.min(adjustmentFactor, 1.0f);
					adjustmentFactor = Math.max(adjustmentFactor, -1.0f);
				}
			}

			int totalOffset = 0;
			int currRTSpan = 0;
			int currRubySpan = 0;

			int currRubyIndex = -1;
			int currRTIndex = -1;

			for (int i = 0; i < n; i++) {

				View v = getView(i);

				offsets[i] = totalOffset;
				int availableSpan = (adjustmentFactor > 0) ?
					(int)v.getMaximumSpan(axis) - spans[i] : spans[i] - (int)v.getMinimumSpan(axis);
				float adjF = (adjustmentFactor * availableSpan);
				// Rounds half away from zero: 2.4 becomes 2, 2.6 becomes 3 and -2.6 becomes -3.
				if (adjF < 0.0f) {
					adjF -= 0.5f;
				} else {
					adjF += 0.5f;
				}

				int adj = ((int)adjF);

				spans[i] += adj;
				// Summed as long and capped at Integer.MAX_VALUE, so huge spans cannot wrap the
				// running offset negative.
				totalOffset = (int) Math.min((long) totalOffset + (long) spans[i], Integer.MAX_VALUE);
		

		
				// A child with both RT and Ruby is ruby text. currRTIndex marks where its run
				// starts and currRTSpan accumulates the run's width.
				if (v.getElement().getAttributes().getAttribute(RubyTag.RT) != null && v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null) {

					if (currRTIndex == -1) {
						currRTIndex = i;
					}

					currRTSpan += spans[i];

					// Repositioning happens only while a base run is open; ruby-text children
					// carry Ruby, so they do not close it.
					if (i>0 && currRubyIndex>=0) { 

						// When the previous child was ruby text too, the whole run is re-placed.
						// If the run is wider than the base, it starts at the base's start.
						// Otherwise it is centred: base at 100 with width 40 and run width 20
						// gives 100 + 20 - 10 = 110, and totalOffset drops this child's span so it
						// takes no extra line width.
						if (getView(i-1).getElement().getAttributes().getAttribute(RubyTag.RT) != null && getView(i-1).getElement().getAttributes().getAttribute(RubyTag.Ruby) != null) {
		
							if(currRTSpan>currRubySpan) {

								int progSpan = 0;
								for(int j=currRTIndex; j<=i; j++) {
									offsets[j] = progSpan + offsets[currRubyIndex];
									progSpan += spans[j];
								}

								totalOffset = offsets[currRubyIndex] + currRTSpan;
								
							} else {

								int progSpan = 0;
								for(int j=currRTIndex; j<=i; j++) {
									offsets[j] = progSpan + (offsets[currRubyIndex] + currRubySpan / 2) - currRTSpan / 2;
									progSpan += spans[j];
								}
								totalOffset -= spans[i];
							}

						} else { 

							// For the first ruby-text child after its base, at 140 behind a
							// 40-wide base starting at 100: a 20-wide child goes to 140 - 40 + 20
							// - 10 = 110 and the line end returns to 140. A 50-wide child starts
							// at 100 and the line end becomes 150.
							int rubySpan = getPreviousRubySpan(i, spans);

							if(rubySpan>currRTSpan) {
								offsets[i] -= rubySpan;
								offsets[i] += (rubySpan / 2);
								offsets[i] -= (currRTSpan / 2);
								totalOffset -= currRTSpan;
							} else {
								offsets[i] -= rubySpan;
								totalOffset -= rubySpan;
							}
						}
					} 
			

					if (currRubyIndex!=-1 && currRTIndex!=-1) {

						// Each time a ruby-text child leaves its run wider than the base, the base
						// children move right by half the difference; a base of 40 under a run of
						// 60 moves by 10.
						if (currRubySpan < currRTSpan) {

							for (int j=currRubyIndex; j<currRTIndex; j++) {	
								offsets[j] += (currRTSpan - currRubySpan) / 2;
							}
						}
					}
				} else {
					// Any child that is not ruby text ends the current ruby-text run.
					currRTSpan = 0;
					currRTIndex = -1;
				}

				// Base children extend the base run; a child without Ruby closes it.
				if(v.getElement().getAttributes().getAttribute(RubyTag.RT) == null && v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null) {
					currRubySpan += spans[i];
					if (currRubyIndex==-1) {
						currRubyIndex = i;
					}
				} else if (v.getElement().getAttributes().getAttribute(RubyTag.Ruby) == null) {
					currRubySpan = 0;
					currRubyIndex = -1;
				}

			}
		
			// The justification stage applies only on X, for justified attributes, in a paragraph
			// with more than one row, and never on its last row.
			AttributeSet attr = getAttributes();
			if (attr == null) {
				return;
			}
			if (StyleConstants.getAlignment(attr) != StyleConstants.ALIGN_JUSTIFIED) {
				return;
			}
			if (axis != X_AXIS) {
				return;
			}
			
			int j = 0;
			int shift = 0;
			int cnt = offsets.length;
			int span = 0;
			for (int i=0; i<cnt; i++) {
				span += spans[i];
			}
			
			if (getParent().getViewCount() == 1) {
				return;
			}
			if (isLastRowInParagraph()) {
				return;
			}

			int startOffset = getStartOffset();
			int len = getEndOffset() - startOffset;
			String content = "";
			try {
				content = getElement().getDocument().getText(startOffset, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Gaps are one fewer than the spaces in the row's text, never below zero: 5 spaces
			// give 4 gaps.
			int spaceCount = getWhiteSpaceCount(content) - 1;
			if (spaceCount<0) {
				spaceCount = 0;
			}

			// Both the row's and the parent paragraph's insets count, and negative totals are
			// treated as 0.
			int leftInset = getLeftInset() + ((CustomParagraphView)getParent()).getLeftInset();
			int rightInset = getRightInset() + ((CustomParagraphView)getParent()).getRightInset();
			if (leftInset<0) {
				leftInset = 0;
			}
			if (rightInset<0) {
				rightInset = 0;
			}

			// Pixels still free on the line: parent width 500, spans 440 and insets 20 and 10
			// leave 30.
			int pixelsToAdd = ((BoxView)getParent()).getWidth() - span - (leftInset) - (rightInset);

			// When ObnotiaUtilities.indexOfView returns 1 for this row, the first-line indent from
			// the attributes is also taken off.
			if (ObnotiaUtilities.indexOfView(this) == 1) {
				int firstLineIndent = (int)StyleConstants.getFirstLineIndent(getAttributes());
				pixelsToAdd -= firstLineIndent;
			}

			// For example, 30 pixels over 4 gaps gives 8, 8, 7 and 7.
			int[] spaces = getWhiteSpaces(pixelsToAdd, spaceCount);

			// Starts at 1, so the first child never moves. A child containing a space, other than
			// the last child, gets the next gap added to its offset, and the previous child's span
			// widens to fill the hole. shift carries every earlier gap to later children, so gaps
			// 8 and 8 move the second spaced child by 16.
			for (int i=1; i<cnt; i++) {
				View v = getView(i);
				offsets[i] += shift;

				if (containsWhiteSpace(v) && i!=cnt-1) {

					if (j < spaces.length) {
						offsets[i] += spaces[j];
						spans[i-1] += spaces[j];
						shift += spaces[j];
					}	
					// j keeps counting past the gap array, so spaced children beyond it get no
					// extra width.
					j++;
				}
			}
	
		} catch (Throwable thr) {
			thr.printStackTrace();
		}

	}


	/**
	 * Splits space into cnt integer parts whose sum is space, with the remainder going one pixel
	 * each to the first parts: 30 over 4 gives 8, 8, 7, 7. A cnt of 0 gives an empty array. A
	 * negative total loses its negative remainder: -7 over 2 gives -3 and -3.
	 */
	protected int[] getWhiteSpaces(int space, int cnt) {
		int[] result = new int[cnt];

		if (cnt==0) {
			return result;
		}

		int base = space / cnt;
		int rst = space % cnt;

		for(int i=0; i<cnt; i++) {
			result[i] = base;

			if (rst>0) {
				result[i] ++;
				rst --;
			}
		}

		return result;
	}

	/**
	 * True when the view's text holds a ' '; a failed text read counts as false.
	 */
	protected boolean containsWhiteSpace(View v) {
		int startOffset = v.getStartOffset();
		int len = v.getEndOffset() - startOffset;

		try {

			String text = v.getDocument().getText(startOffset, len);

			if (text.indexOf(' ') < 0) {
				return false;
			}

		} catch (Exception ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * Y placement uses the ruby-aware baseline layout below rather than BoxView's default.
	 */
	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		baselineLayout(targetSpan, axis, offsets, spans);

	}

	/**
	 * Splits targetSpan by the row's Y alignment. A child taller than the row that can shrink, or
	 * shorter than the row that can grow, takes the full split. Each offset is totalBelow minus
	 * the child's below part, so children share one line.
	 */
	protected void baselineLayout(int targetSpan, int axis, int[] offsets, int[] spans) {
		int totalBelow = (int) (targetSpan * getAlignment(axis));
		int totalAbove = targetSpan - totalBelow;
		int n = getViewCount();

		findImageChildView();
	
		int rubySpan = -1;
		boolean rubyRTFound = false;

		for (int i = 0; i < n; i++) {
			View v = getView(i);
		
			float align = v.getAlignment(axis);
			int span = (int) v.getPreferredSpan(axis);

			int below = (int) (span * align);
			int above = span - below;

			if (span > targetSpan) {
				if ((int) v.getMinimumSpan(axis) < span) {
					below = totalBelow;
					above = totalAbove;
				} else if (v.getResizeWeight(axis) > 0) {
					if (v.getMaximumSpan(axis) != span) {
					}
				}
			} else if (span < targetSpan) {
				if ((int) v.getMaximumSpan(axis) > span) {
					below = totalBelow;
					above = totalAbove;
				}
			}
	

			offsets[i] = totalBelow - below;
			spans[i] = below + above;

			// Base children record the tallest base height; the first base after a ruby-text child
			// restarts that height.
			if (v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null && v.getElement().getAttributes().getAttribute(RubyTag.RT) == null) {

				if (rubyRTFound) {
					rubyRTFound = false;
					rubySpan = -1;
				}

				if (spans[i] > rubySpan) {
					rubySpan = spans[i];
				}
			}


			// Ruby text is raised by the tallest base height so it sits above the base. Since
			// rubySpan starts at -1, ruby text with no base before it moves down by one pixel.
			if (v.getElement().getAttributes().getAttribute(RubyTag.RT) != null && v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null) {
				offsets[i] -= rubySpan;
				rubyRTFound = true;
			}

		}
	}

	/**
	 * The Y requirements come from the ruby-aware baselineRequirements.
	 */
	protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
		return baselineRequirements(axis, r);
	}

  /**
   * Sums the widths of ordinary children. For ruby, only the larger of the total ruby-text width
   * and the total base width is counted, since the two overlap: text 100, base 40 and ruby text 60
   * give 160. The choice is made on preferred widths, and minimum and maximum follow it.
   */
  protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
	  float min = 0;
	  float pref = 0;
	  float max = 0;
	  int n = getViewCount();

	  int totalRubySpan = 0;
	  int totalRTSpan = 0;

	  int totalRubyMinSpan = 0;
	  int totalMinRTSpan = 0;

	  int totalRubyMaxSpan = 0;
	  int totalMaxRTSpan = 0;

	  for (int i = 0; i < n; i++) {
		  View v = getView(i);
		  if (v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null && v.getElement().getAttributes().getAttribute(RubyTag.RT) != null) {
			  // These totals are int, so each += truncates the running sum to a whole number.
			  totalRTSpan += v.getPreferredSpan(axis);
			  totalMinRTSpan += v.getMinimumSpan(axis);
			  totalMaxRTSpan += v.getMaximumSpan(axis);
		  } else if (v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null && v.getElement().getAttributes().getAttribute(RubyTag.RT) == null) {
			  totalRubySpan += v.getPreferredSpan(axis);
			  totalRubyMinSpan += v.getMinimumSpan(axis);
			  totalRubyMaxSpan += v.getMaximumSpan(axis);
		  } else {
			  min += v.getMinimumSpan(axis);
			  pref += v.getPreferredSpan(axis);
			  max += v.getMaximumSpan(axis);
		  }
	  }

	  if (totalRTSpan > totalRubySpan) {
			pref += totalRTSpan;
			min += totalMinRTSpan;
			max += totalMaxRTSpan;
		  } else {
			pref += totalRubySpan;
			min += totalRubyMinSpan;
			max += totalRubyMaxSpan;
		  }

	  if (r == null) {
		  // It can't be the case that the same request will be used for both
		  // horizontal and vertical axis, so there is no need to reset it.
		  r = new SizeRequirements();
	  }
	  r.alignment = 0.5f;
	  r.minimum = (int) min;
	  r.preferred = (int) pref;
	  r.maximum = (int) max;
	  return r;
}  
 
	/**
	 * Used by getLeftInset to apply text-indent only to a paragraph's first row.
	 */
	boolean isFirstInParent() {
		View parent = getParent();
		if (parent == null) {
			return false;
		}
		View firstView = parent.getView(0);
		if (firstView == this) {
			return true;
		}
		return false;	
	}

	/**
	 * False when detached; used to leave the last row unjustified and to place the pilcrow.
	 */
	boolean isLastRowInParagraph() {
		View parent = getParent();
		if (parent ==  null) {
			return false;
		}
		int n = parent.getViewCount();
		View lastView = parent.getView(n-1);
		if (lastView == this) {
			return true;
		}
		return false;	
	}

	/**
	 * True only when this row ends its parent and that parent paragraph also reports it is last in
	 * its own parent. The parent must be a non-null CustomParagraphView.
	 */
	boolean isLastInParent() {
		View parent = getParent();
		int n = parent.getViewCount();
		View lastView = parent.getView(n-1);
		if (lastView == this && ((CustomParagraphView)parent).isLastInParent()) {
			return true;
		}
		return false;	
	}
 
	/**
	 * For the rows above this one in the parent, sums the heights of their floated views minus
	 * their own preferred heights. An earlier row holding a 100-pixel image, with 40 pixels of
	 * rows above, gives 60. Every child of the parent must be a Row, or the cast throws.
	 */
	float getSuperiorImageExcess() {
		CustomParagraphView parent = (CustomParagraphView)getParent();
		
		int n = parent.getViewCount();

		int offset = parent.getOffset(Y_AXIS, parent.indexOfView(this));
		float totalImageExcess = 0;
		int i = 0;
		Row currRow = null;
		float totalSpan = 0;

		for (i = 0; i<n; i++) {
			currRow = (Row)parent.getView(i);

			float imageExcess = currRow.getImageExcess();

			if (currRow != this) {
				totalImageExcess += imageExcess;
				totalSpan += currRow.getPreferredSpan(Y_AXIS);
			}

			if (currRow == this) {
				break;
			}
		}

		totalImageExcess -= totalSpan;

		return totalImageExcess;
	}
	
	/**
	 * Adds getSuperiorParagraphImageExcess for every CustomParagraphView beside this row's
	 * paragraph, including its own paragraph.
	 */
	float getUpperParagraphsImageExcess() {
		CustomParagraphView parentParagraph = (CustomParagraphView)getParent();
		View parentView = parentParagraph.getParent();
		
		int n = parentView.getViewCount();
		
		float superiorParagraphsImageExcess = 0;
		int i = 0;

		for (i = 0; i<n; i++) {
			View view = parentView.getView(i);
			if (view instanceof CustomParagraphView) {
				CustomParagraphView currParagraph = (CustomParagraphView)view;
				superiorParagraphsImageExcess += getSuperiorParagraphImageExcess(currParagraph);
			}
		}

		return superiorParagraphsImageExcess;
	}
	
	/**
	 * Over the paragraph's rows before this one, or all of its rows when this row is not among
	 * them, sums realImageDimension minus each row's preferred height.
	 */
	float getSuperiorParagraphImageExcess(CustomParagraphView currParagraph) {
		CustomParagraphView parent = currParagraph;
		
		int n = parent.getViewCount();

		float totalImageExcess = 0;
		int i = 0;
		Row currRow = null;
		int totalSpan = 0;

		for (i = 0; i<n; i++) {
			currRow = (Row)parent.getView(i);

			if (currRow == this) {
				break;
			}

			float imageExcess = currRow.realImageDimension;

			totalImageExcess += imageExcess;
			totalSpan += currRow.getPreferredSpan(Y_AXIS);
		}
		
		totalImageExcess -= totalSpan;

		return totalImageExcess;
	}	

	/**
	 * Height of the first left- or right-floated child, or 0 when the row has none.
	 */
	float getImageExcess() {
		int n = getViewCount();

		View currView = null;

		for (int i = 0; i<n; i++) {
			currView = getView(i);
			if (isLeftAlignedView(currView) || isRightAlignedView(currView)) {
				return currView.getPreferredSpan(Y_AXIS);
			}
		}

		return 0;
	}

	  /**
	   * Y-axis requirements that keep ruby text and floated images from inflating the row. Ruby
	   * text adds no height of its own, but the row is made at least as tall as the tallest base
	   * plus the tallest ruby text. For example, a base of 16 with ruby text of 8 needs 24.
	   */
	  protected SizeRequirements baselineRequirements(int axis, SizeRequirements r) {
		int totalAbove = 0;
		int totalBelow = 0;
		int resizeWeight = 0;
		int n = getViewCount();

		// Reset on every call, so they describe only the latest measurement.
		biggestRTSpan = 0;
		biggestRubySpan = 0;

		for (int i = 0; i < n; i++) {
			View v = getView(i);
			int span = (int) v.getPreferredSpan(axis);

			try {
				String content = v.getElement().getDocument().getText(v.getStartOffset(), v.getEndOffset() - v.getStartOffset());

				// A child holding only "\n" counts zero height on Y unless it is the first child,
				// so a row made of a lone line break keeps its height.
				if (content!=null && content.equals("\n") && i>0 && axis==Y_AXIS) {
					span = 0;
				}
			} catch (Throwable thr) {}
		
		    

			int below = (int) (v.getAlignment(axis) * span);
			int above = span - below;
			
			//if we have left or right aligned image we must ensure the real
			//span for row (in contrast to real row image span)
			if (!isRightAlignedView(v)) {
				// Ends up holding the span of the last child that is not right-floated, or 0 when
				// that child is a left-floated image measured on Y.
				realSpan = span;
			} 
			// Floated images count as 1 pixel, so the row's height ignores them; their real height
			// goes to realImageDimension, and paint draws them at full size.
			if (v instanceof CustomImageView && axis==Y_AXIS && (isLeftAlignedView(v) || isRightAlignedView(v))) {
				realImageDimension = span;
				if (!isRightAlignedView(v)) {
					realSpan = 0;
				}
				above = 1;
				below = 1;
				span = 1;
			}

			if (v.getElement().getAttributes().getAttribute(RubyTag.RT) != null && v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null) {
				above = 0;
				below = 0;
				if (span>biggestRTSpan) {
					biggestRTSpan = span;
				}
			} else {
				if (v.getElement().getAttributes().getAttribute(RubyTag.RT) == null && v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null) {
					if (span>biggestRubySpan) {
						biggestRubySpan = span;
					}
				}
			}


			totalAbove = Math.max(above, totalAbove);
			totalBelow = Math.max(below, totalBelow);
	
			resizeWeight += v.getResizeWeight(axis);
		}


		if (totalBelow < biggestRTSpan + biggestRubySpan) {
			totalBelow = biggestRTSpan + biggestRubySpan;
		}


		if (r == null) {
			// It can't be the case that the same request will be used for both
			// horizontal and vertical axis, so there is no need to reset it.
			r = new SizeRequirements();
		}

		// Strongly align to the baseline.
		r.preferred = totalAbove + totalBelow;
		// Any resizable child makes the row flexible from 0 to Integer.MAX_VALUE; otherwise it is
		// fixed at its preferred height.
		if (resizeWeight != 0) {
			r.maximum = Integer.MAX_VALUE;
			r.minimum = 0;
		} else {
			r.maximum = r.preferred;
			r.minimum = r.preferred;
		}
		if (r.preferred > 0) {
			// Alignment is the below share of the height: 12 above and 4 below give 0.25.
			r.alignment = (float) totalBelow / (float) r.preferred;
		} else {
			r.alignment = 0.5f;
		}
		return r;
	}		  
  int realSpan;

  public float getMaximumSpan(int axis) {
	 return super.getMaximumSpan(axis);
  }

  public float getPreferredSpan(int axis) {
	  return super.getPreferredSpan(axis);
  }

  /**
   * A hit must lie strictly inside a child's box, so borders do not count. A point not found
   * relative to alloc is tried again with x taken as row-relative. On a hit, childAllocation
   * narrows alloc to that child; otherwise BoxView decides. With alloc.x 50 and a child at offset
   * 0, width 30, x=60 hits on the first test and x=10 on the second.
   */
  protected View getViewAtPoint(int x, int y, Rectangle alloc) {
	  	
		int curr_span_X = 0;
		int curr_span_Y = 0;
		int curr_offset_X = 0;
		int curr_offset_Y = 0;
		for (int i=0; i<getViewCount(); i++) { 
			curr_span_X = getSpan(X_AXIS, i);
			curr_span_Y = getSpan(Y_AXIS, i);
			curr_offset_X = getOffset(X_AXIS, i);
			curr_offset_Y = getOffset(Y_AXIS, i);
			int hitIndex = -1;
			if (x > alloc.x + curr_offset_X && x < alloc.x + curr_offset_X + curr_span_X && y > alloc.y + curr_offset_Y && y < alloc.y + curr_offset_Y + curr_span_Y) {
				hitIndex = i;
			}
			if (hitIndex != -1) {
				childAllocation(hitIndex, alloc);
				return getView(hitIndex);
			}
			if (x > curr_offset_X && x < curr_offset_X + curr_span_X && y > alloc.y + curr_offset_Y && y < alloc.y + curr_offset_Y + curr_span_Y) {
				hitIndex = i;
			}
			if (hitIndex != -1) {
				childAllocation(hitIndex, alloc);
				return getView(hitIndex);
			}
		}
		return super.getViewAtPoint(x, y, alloc);
	}  	

    protected int getViewIndexAtPosition(int pos) {
		// May reorder children, so the index returned matches the order that layout uses.
		findImageChildView();
		if (pos >= getStartOffset() && pos < getEndOffset()) {
			// The search runs from the last child down, so the last child whose half-open range
			// holds pos is returned; any pos outside [start, end) gives -1.
			for (int counter = getViewCount() - 1; counter >= 0; counter--) {
				View v = getView(counter);
				if (pos >= v.getStartOffset() &&
					pos < v.getEndOffset()) {
					return counter;
				}
			}

			return -1;
		} else {
			return -1;
		}

    }
  public int getOffset(int axis, int childIndex) {
	  return super.getOffset(axis, childIndex);	  
  }  
  
  /**
   * tempRect is reused for every child in paint. rowRect keeps the last painted allocation, whose
   * y paintChild uses for floated images.
   */
  Rectangle tempRect = new Rectangle();
  Rectangle rowRect = new Rectangle();

  public void paint(Graphics g, Shape allocation) {

	// The allocation is cast directly to Rectangle here, so paint requires a Rectangle despite the
	// fallback on the next line.
	rowRect = (Rectangle)allocation;
	Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle) allocation : allocation.getBounds();
	int n = getViewCount();
	int x = alloc.x + getLeftInset();
	int y = alloc.y + getTopInset();
	
	Rectangle clip = g.getClipBounds();
	for (int i = 0; i < n; i++) {
		tempRect.x = x + getOffset(X_AXIS, i);
		tempRect.y = y + getOffset(Y_AXIS, i);

		View child = getView(i);
		
		// Floated views are painted at their preferred size, because baselineRequirements gave
		// them only 1 pixel of height in the layout.
		if (isRightAlignedView(child) || isLeftAlignedView(child)) {
			tempRect.width = (int)child.getPreferredSpan(X_AXIS);
			tempRect.height = (int)child.getPreferredSpan(Y_AXIS);
		} else {
			tempRect.width = getSpan(X_AXIS, i);
			tempRect.height = getSpan(Y_AXIS, i);
		}

		if (tempRect != null && tempRect.intersects(clip)) {
			paintChild(g, tempRect, i);
		}
 	}

	// The pilcrow is drawn just right of the paragraph's last row, 5 pixels above its bottom, when
	// the host editor has paragraph marks enabled.
	if (isLastRowInParagraph() && isShowParagraphsEnabled()) {
		g.drawString("\u00b6", ((Rectangle)allocation).x + ((Rectangle)allocation).width, ((Rectangle)allocation).y +((Rectangle)allocation).height - 5);
	}
}
 int basicViewShift = 0;  
 /**
  * The tallest floated view found by findImageChildView; it is never cleared, so it keeps its last
  * value when a later pass finds none.
  */
 View imageView;
  /**
   * A right-floated child is drawn flush with the paragraph's right edge at the row's top:
   * paragraph x 10, width 400 and an 80-wide image give x=330. A left-floated child is pulled back
   * by the row's X offset in the paragraph. Any exception, including from the casts, silently ends
   * the painting of that child.
   */
  protected void paintChild(Graphics g, Rectangle alloc, int index) {

	try{
		View child = getView(index);
		View view = child.getParent().getParent();

	  if (isRightAlignedView(child)) {
		  
		  int parentWidth = ((BoxView)view).getWidth();
		   
		  if (((EditorHTMLDocument)view.getElement().getDocument()).getTableCellElement(child.getElement().getStartOffset())!=null) {
			  try {  
				  Rectangle parentAllocation = ((CustomParagraphView)view).myAllocation;
				  alloc.x = parentAllocation.x + parentWidth - (int)child.getPreferredSpan(X_AXIS);

				  alloc.y = rowRect.y;
			  } catch (Throwable thrd) {
				  Rectangle parentAllocation = ((CustomParagraphView)view).myAllocation;
				  alloc.x = parentAllocation.x + parentWidth - (int)child.getPreferredSpan(X_AXIS);

			  }
		} else {
			Rectangle parentAllocation = ((CustomParagraphView)view).myAllocation;
			alloc.x = parentAllocation.x + parentWidth - (int)child.getPreferredSpan(X_AXIS);

			alloc.y = rowRect.y;
		}
	  } else if (isLeftAlignedView(child)) {
		  
		  alloc.x -= ((CustomParagraphView)view).getOffset(X_AXIS, ((CustomParagraphView)view).indexOfView(this));

		  alloc.y = rowRect.y;
	  }

		child.paint(g, alloc);

		// An overline is drawn at the top of the child's allocation, in the child's foreground
		// color.
		// Read from the element: Swing's view attributes drop an overline when they merge it.
		if (child.getAttributes()!=null && child.getElement().getAttributes().getAttribute(CSS.Attribute.TEXT_DECORATION) != null && child.getElement().getAttributes().getAttribute(CSS.Attribute.TEXT_DECORATION).toString().equalsIgnoreCase("overline")) {

			// The overline spans the child's allocated width at its allocation's y less the
			// child's Y offset in the row.
			Rectangle ca = (Rectangle)getChildAllocation(index, alloc);
			g.setColor(StyleConstants.getForeground(child.getAttributes()));
			g.drawLine(alloc.x, ca.y - getOffset(Y_AXIS, index), alloc.x + ca.width, ca.y - getOffset(Y_AXIS, index));
		}

	} catch (Throwable exc) {
		
	}
}

  /**
   * True when text-align is absent or reads "left" in any letter case.
   */
  boolean isLeftAlignedParagraph(AbstractDocument.AbstractElement elem) {

	  if (elem.getAttributes().getAttribute(CSS.Attribute.TEXT_ALIGN)!=null && ! elem.getAttributes().getAttribute(CSS.Attribute.TEXT_ALIGN).toString().equalsIgnoreCase("left")) {
		  return false;
	  }
	  return true;
  }

   /**
    * Among sibling rows other than this one whose rightInset is non-zero, returns the largest span
    * minus rightInset. For example, spans of 300 and 280 with right insets 50 and 0 give 250. With
    * no such row, or on any exception, currentOffset comes back unchanged.
    */
   int getOffsetDifference(int currentOffset) {
	    View view = null;
	    int maxWidth = 0;
	    try
		{
			view = getParent();
			Row currRow = null;
			View currView = null;
			for (int i = 0; i<view.getViewCount(); i++)
			{
				currView = view.getView(i);
				int span = ((CustomParagraphView)view).getSpan(X_AXIS, i);
				if (currView instanceof Row) {
					currRow = (Row)currView;
					if (currRow!=this) {
						if (maxWidth == 0 && currRow.rightInset!=0) {
							maxWidth = span - currRow.rightInset;
						} else if (maxWidth<span - currRow.rightInset && currRow.rightInset!=0) {
							maxWidth = span - currRow.rightInset; 
					  }
				  }
				}
			}
			if (maxWidth == 0){
  			  	 return currentOffset;
  		    } 
		} catch (Throwable throwable) {
			    throwable.printStackTrace();     
				return currentOffset;
		}
	return maxWidth;
			  
  }

  /**
   * False when ObnotiaUtilities finds no host editor.
   */
  boolean isShowParagraphsEnabled() {

		
		if (ObnotiaUtilities.getHostHTMLEditor(this)!=null && ObnotiaUtilities.getHostHTMLEditor(this).isShowParagraphsEnabled()) {
			return true;
		}
			return false;
  }
  /**
   * Tallest ruby-text and base heights from the latest baselineRequirements call.
   */
  int biggestRTSpan;
  int biggestRubySpan;

  /**
   * Y span of the last floated image measured by baselineRequirements; other rows read it through
   * getSuperiorParagraphImageExcess.
   */
  int realImageDimension;

    public int getCurrentLeftOffset() {
	  	return currentLeftOffset;
  }

    public int getCurrentRightOffset() {
	  	return currentRightOffset;
  }

  /**
   * Widths of floated images counted by the latest findImageChildView; it resets both fields to 0
   * at its start.
   */
  int currentLeftOffset = 0;

  int currentRightOffset = 0;
  /**
   * In one pass, left-floated CustomImageView children are moved to the front in their original
   * order. Right-floated ones are appended at the end unless they already sit in a trailing run of
   * right-aligned views. The tallest floated image is returned, or null, and the parent paragraph
   * is flagged as containing aligned images.
   */
  View findImageChildView() {
	  View biggestView = null;
			
	  int currentViewIndex = 0;
	  int endCurrentViewIndex = getViewCount() - 1;
	  View currView;
	  int n = getViewCount();
	  // the offsets are this row's own, so a row that is flowed again counts its images anew
	  currentLeftOffset = 0;
	  currentRightOffset = 0;
	  // move left aligned images to the front and right aligned ones to the end
	  for (int i=0; i<n; i++) {
		  currView = getView(i);
		  if ((currView instanceof CustomImageView)) {
			  if (isLeftAlignedView(currView)) {
				  if (i!=currentViewIndex) {
					  remove(i);
					  insert(currentViewIndex, currView);
					  currentViewIndex ++;
					  // Left images add their widths, so two images of 50 and 30 give a left
					  // offset of 80.
					  currentLeftOffset += (int)currView.getPreferredSpan(X_AXIS);
				  } else {
					  currentLeftOffset += (int)currView.getPreferredSpan(X_AXIS);
					  currentViewIndex ++;
				  }
				  if (currView!=null) {
					  if (biggestView!=null && biggestView.getPreferredSpan(Y_AXIS)<currView.getPreferredSpan(Y_AXIS)) {
						  biggestView = currView;
						  imageView = currView;
					  } else if (biggestView == null) {
						  biggestView = currView;
						  imageView = currView; 
					  }
				  }
					((CustomParagraphView)getParent()).containsAlignedImages = true;
			  } else if (isRightAlignedView(currView)) {
				  // endCurrentViewIndex shrinks with each move, so images already appended are not
				  // moved again.
				  if (i<endCurrentViewIndex && !isInTheEnd(i)) {
					  remove(i);
					  append(currView);
					  endCurrentViewIndex --;
					  currentRightOffset += (int)currView.getPreferredSpan(X_AXIS);
				  } else {
					  if (endCurrentViewIndex == i) {
						  // Sets rather than adds: only the image at endCurrentViewIndex
						  // contributes its width here.
						  currentRightOffset = (int)currView.getPreferredSpan(X_AXIS);
					  }
				  }
				  
				  if (currView!=null) {
					  if (biggestView!=null && biggestView.getPreferredSpan(Y_AXIS)<currView.getPreferredSpan(Y_AXIS)) {
						  biggestView = currView;
						  imageView = currView;
					  } else if (biggestView == null) {
						  biggestView = currView;
						  imageView = currView;
					  }
				  }
					((CustomParagraphView)getParent()).containsAlignedImages = true;
			  }
		  }
	  }
	  
	  return biggestView;
  }
  
  /**
   * True when every view from index to the end is right-aligned, and also when index is at or past
   * the last view.
   */
  public boolean isInTheEnd(int index) {
	  
	  int n = getViewCount();
	  View currView;
	  for (int i=index; i<n; i++) {
		 currView = getView(i);
		 if (!isRightAlignedView(currView)) {
			 return false;
		 }
	  }
	  return true;
  }
  /**
   * Left-aligned means an HTML align attribute equal to "left", or, when there is no align
   * attribute, a stylesheet CSS float whose text is exactly "left". An align value that is not a
   * String throws on the cast and, like any exception, gives false.
   */
  public boolean isLeftAlignedView(View view) {
	  
	  try { 
	 
		  Object align_attribute = view.getElement().getAttributes().getAttribute(HTML.Attribute.ALIGN);
	  
	
		  boolean isFloat = false;
		  
		  if (align_attribute == null && ObnotiaUtilities.getStyleSheetCSSValueForElement(view.getElement(), CSS.Attribute.FLOAT) != null) {
			  align_attribute = ObnotiaUtilities.getStyleSheetCSSValueForElement(view.getElement(), CSS.Attribute.FLOAT).toString();
			  isFloat = true;
		  }
	  
		  if (!(align_attribute != null && ((String)align_attribute).equalsIgnoreCase("left") && view.getElement().getAttributes().containsAttribute(HTML.Attribute.ALIGN, "left")) && !(align_attribute != null && isFloat && align_attribute.equals("left")))  {
		
			  return false;
		  } else {
			  return true;
		  }
	  }	catch (Throwable thrd) {
		  return false;
	  }
  }

  /**
   * Same test as isLeftAlignedView for "right", except that an exception's stack trace is printed
   * before false is returned.
   */
  public boolean isRightAlignedView(View view) {
	  try {
		Object align_attribute = view.getElement().getAttributes().getAttribute(HTML.Attribute.ALIGN);
		  
		boolean isFloat = false;
		  
		if (align_attribute == null && ObnotiaUtilities.getStyleSheetCSSValueForElement(view.getElement(), CSS.Attribute.FLOAT) != null) {
			align_attribute = ObnotiaUtilities.getStyleSheetCSSValueForElement(view.getElement(), CSS.Attribute.FLOAT).toString();
			isFloat = true;
		}
	  
		if (!(align_attribute != null && ((String)align_attribute).equalsIgnoreCase("right") && view.getElement().getAttributes().containsAttribute(HTML.Attribute.ALIGN, "right")) && !(align_attribute != null && isFloat && align_attribute.equals("right")))  {
			
			return false;
		} else {
			return true;
		}
	  } catch (Throwable thrd) {
		  thrd.printStackTrace();
		  return false;
	  }
  }	  
 }
