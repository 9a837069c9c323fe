/*
 * Paints a CSS or HTML background for one box view: a fill colour, then an optional image that is
 * tiled, repeated along one axis, or placed once at a named position. The constructor reads the
 * colour from the style sheet and loads the image through getBackgroundImage. That method records
 * the attribute value it used in cachedBackgroundValue. Each paint call compares that value by
 * identity with getBackgroundValue, and reloads the image when it differs. Clipping is narrowed to
 * the box while the image is drawn and restored before paint returns.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

/**
 * Paints the background colour and background image of a box view.
 */
public class CustomBoxPainter {
	View view;
    AttributeSet attr;
    StyleSheet ss;
    Color bg;
    ImageIcon image;
    BufferedImage buffImg;
    /**
     * Attribute object the current image was loaded from; paint compares it by reference, not with
     * equals, to decide whether to reload.
     */
    Object cachedBackgroundValue;

    public CustomBoxPainter(AttributeSet attributes, StyleSheet ss, View view) {
    	this.view = view;
        this.ss = ss;
        // Null when no background colour applies, in which case paint skips the fill.
        bg = ss.getBackground(attributes);
        
        // Reads the attributes parameter, not the field, so it can run before attr is assigned.
        getBackgroundImage(attributes);
        attr = attributes;
    }

    public void paint(Graphics g, float x, float y, float w, float h, View v) {
    	
    	// An attribute replaced by another object with the same text still counts as changed and
    	// drops both the icon and the tile buffer.
    	if (cachedBackgroundValue!=getBackgroundValue()) {
    		buffImg = null;
    		image = null;
    		getBackgroundImage(v.getAttributes());
    	}
    	
        try {
	        if(bg != null) {
	            g.setColor(bg);
	            g.fillRect((int)x, (int)y, (int)w, (int)h);
	        }
	        if(image != null) {
	        	
	            Rectangle clip = g.getClipRect();
	            if(clip != null) {
	               
	            	// For the body element the clip height grows to at least the height of the
	            	// container's grandparent, cast to JScrollPane, so the background fills the
	            	// visible viewport even when the content is shorter. For example, h=200 in a
	            	// 500-pixel-high pane gives h=500. A body whose view has no container gets no
	            	// extra clip.
	            	if (view.getElement().getAttributes().getAttribute(StyleConstants.NameAttribute)==HTML.Tag.BODY) {
	            		if (view.getContainer()!=null) {
	            		
	            			int height = ((JScrollPane)(view.getContainer().getParent().getParent())).getHeight();
	            			if (height>h) h = height;
	            			g.clipRect((int)x, (int)y, (int)w, (int)h); 
	            		}
	            	} else {
	            		g.clipRect((int)x, (int)y, (int)w, (int)h); 
	            		
	            	}
	            }
	            
	            try {
	            	
	            	// Missing values default to no position and to "repeat", which tiles the image
	            	// in both directions.
	            	Object repeat = attr.getAttribute(CSS.Attribute.BACKGROUND_REPEAT);
	            	Object position = attr.getAttribute(CSS.Attribute.BACKGROUND_POSITION);
	            	
	            	if (position!=null) {
	            		position = position.toString();
	            		if (position==null) position = "";
	            	} else position = "";
	            	
	            	if (repeat!=null) {
	            	 	repeat = repeat.toString(); 
	            	 	if (repeat==null) repeat = "repeat";
	            	} else repeat = "repeat";
	            	
	            	
    	            int imageWidth = image.getIconWidth();
    	            int imageHeight = image.getIconHeight();
    	            
    	            // An icon that has not loaded reports a size of zero or less; the clip is put
    	            // back before the early return.
    	            if (imageHeight<=0 || imageWidth<=0) {
	            	 	if(clip != null) g.setClip(clip.x,clip.y,clip.width,clip.height);
	            	 	return;
    	            }
    	            
	            	if (repeat.equals("repeat")) {
	            		
	            		// small tiles are pre-rendered into a larger buffer to reduce the number of paint calls
	            		if (imageWidth<50 && imageHeight<50) {
	            			// A tile under 50x50 is painted into a buffer 20 tiles wide and 20
	            			// high. For example, a 10x8 tile becomes 200x160. setImage then swaps
	            			// that buffer into the icon, so later calls read the larger size and
	            			// skip this branch.
	            			if (buffImg==null) {
	            				buffImg = new BufferedImage(20*imageWidth, 20*imageHeight, BufferedImage.TYPE_INT_ARGB);
	            				for (int i=0;i<=20*imageWidth; i+=imageWidth) {
	            					for (int j=0;j<=20*imageHeight; j+=imageHeight) {
	            						image.paintIcon(null, buffImg.getGraphics(), i, j);
	            					}
	            					
	            				}
	            			
		            			imageWidth = 20*imageWidth;
		            			imageHeight = 20*imageHeight;
		            			image.setImage(buffImg);
	            			}
	            			
	            		}
	            		
	            		// The tiles start at the box's top-left corner. The last column or row may
	            		// run past the box and is cut off by the clip.
	            		for (int i=(int)x;i<(int)x+w; i+=imageWidth) {
	            			for (int j=(int)y;j<(int)y+h; j+=imageHeight) {
	            				image.paintIcon(null, g, i, j);
	            			}
	            		}
	            	} else	if (repeat.equals("repeat-x")) {
	            		// Vertical placement of the horizontal strip: any position containing
	            		// "bottom" aligns it to the bottom edge, the listed centre forms centre
	            		// it, and all others keep it at the top. For example, h=100 and
	            		// imageHeight=31 give y + (int)(50 - 15) = y+35, because imageHeight/2
	            		// uses integer division.
	            		int offset_y = (int)y;
	            		if (((String)position).indexOf("bottom")!=-1) {
	            		    offset_y = (int)y+ (int)(h-imageHeight);	 
	            		} else if (position.equals("left center") || position.equals("center left") ||
	            				   position.equals("left") || position.equals("0% 50%") ||
	            				   position.equals("bottom center") || position.equals("center bottom") ||
	            				   position.equals("50% 100%") || position.equals("center center") ||
	            				   position.equals("center") || position.equals("50% 50%")
	            				   ) {
	            		    		offset_y = (int)y+(int) (h/2f - imageHeight/2);		
	            			
	            		}
	            		for (int i=(int)x;i<(int)x+w; i+=imageWidth) {
	            			image.paintIcon(null, g, i, offset_y);
	            		}
	            		
	            	} else if (repeat.equals("repeat-y")) {
	            		// Horizontal placement of the vertical strip, by the same rule: "right"
	            		// anywhere aligns it to the right edge, the centre and top forms centre
	            		// it, and all others keep it at the left.
	            		int offset_x = (int)x;
	            		if (((String)position).indexOf("right")!=-1) {
	            		    offset_x = (int)x+ (int)(w-imageWidth);	 
	            		} else if (position.equals("top center") || position.equals("center top") ||
	            				   position.equals("top") || position.equals("50% 0%") ||
	            				   position.equals("right center") || position.equals("center right") ||
	            				   position.equals("right") || position.equals("100% 50%") ||
	            				   position.equals("center center") || position.equals("center") ||
	            				   position.equals("50% 50%")
	
	            				   ) {
	            		    		offset_x = (int)x+(int) (w/2f - imageWidth/2);		
	            			
	            		}
	            		for (int j=(int)y;j<(int)y+h; j+=imageHeight) {

	            				image.paintIcon(null, g, offset_x, j);
	            			
	            		}
	            	
	            	} else if (position.equals("top left") || position.equals("left top") ||
	            			   position.equals("0% 0%")) {
	            		image.paintIcon(null, g, (int)x, (int)y);
	            	} else if (position.equals("top center") || position.equals("center top") ||
	            			   position.equals("top") || position.equals("50% 0%")) {
	            		image.paintIcon(null, g, (int)x + (int)(w/2f - imageWidth/2), (int)y);
	            	} else if (position.equals("right top") || position.equals("top right") ||
	            			   position.equals("100% 0%")) {
	            		image.paintIcon(null, g, (int)x + (int)(w-imageWidth), (int)y);
	            	} else if (position.equals("left center") || position.equals("center left") ||
	            			   position.equals("left") || position.equals("0% 50%")) {
	            		image.paintIcon(null, g, (int) x, (int)y+(int)(h/2f-imageHeight/2));
	            	} else if (position.equals("right center") || position.equals("center right") ||
	            			   position.equals("right") || position.equals("100% 50%")) {
	            		image.paintIcon(null, g, (int)x + (int)(w-imageWidth), (int)y+(int)(h/2f-imageHeight/2));
	            	} else if (position.equals("center center") || position.equals("center") ||
	            			   position.equals("50% 50%")) {
	            		image.paintIcon(null, g, (int)x + (int)(w/2f-imageWidth/2), (int)y+(int)(h/2f-imageHeight/2));
	            	} else if (position.equals("bottom center") || position.equals("center bottom") ||
	            			   position.equals("50% 100%")) {
	            		image.paintIcon(null, g, (int)x + (int)(w/2f-imageWidth/2), (int)y + (int)(h-imageHeight));
	            	} else if (position.equals("bottom left") || position.equals("left bottom") ||
	            			   position.equals("0% 100%")) {
	            		image.paintIcon(null, g, (int)x, (int)y+ (int)(h-imageHeight));
	            	} else if (position.equals("bottom right") || position.equals("right bottom") ||
	            			   position.equals("100% 100%")) {
	            		image.paintIcon(null, g, (int)x + (int)(w-imageWidth), (int)y + (int)(h-imageHeight));	                	
	            	} else {
	            		image.paintIcon(null, g, (int)x, (int)y);
	            	}
	            } catch (Throwable thr) {
	            	thr.printStackTrace();
	            }
	
	            
	            if(clip != null) g.setClip(clip.x,clip.y,clip.width,clip.height);
	        }
        } catch (Throwable thr) {
        	thr.printStackTrace();
        }
    }

    /**
     * Performs the same lookup as getBackgroundImage, with the CSS background-image first and the
     * HTML background attribute second, but without the "none" and isDefined checks. It is used
     * only to detect a change.
     */
    Object getBackgroundValue() {
        Object value = attr.getAttribute(CSS.Attribute.BACKGROUND_IMAGE);
        if(value == null) {
            value = attr.getAttribute(HTML.Attribute.BACKGROUND);
        }
        return value;
    }

    ImageIcon getBackgroundImage(AttributeSet attr) {
        Object value = attr.getAttribute(CSS.Attribute.BACKGROUND_IMAGE);
        if(value == null) {
            value = attr.getAttribute(HTML.Attribute.BACKGROUND);
        }

        // Loads only when the value is not "none" and is defined on this attribute set itself.
        // isDefined does not consult resolving parents, so an inherited background is ignored.
        if((null != value) && (value.toString()!=null) && !value.toString().equals("none") &&
                (attr.isDefined(CSS.Attribute.BACKGROUND_IMAGE) ||
                 attr.isDefined(HTML.Attribute.BACKGROUND))) {
        	
        	cachedBackgroundValue = value;
                // An icon that is already loaded is kept, so the URL is resolved only after paint
                // or the constructor has set image to null.
                if(image == null) {
                    try {
                        // The declaration text is turned into a path by
                        // ObnotiaUtilities.convertStyleDeclarationtoURL and resolved against the
                        // style sheet's base URL.
                        URL url = new URL(ss.getBase(), ObnotiaUtilities.convertStyleDeclarationtoURL(value.toString()));
                        if(url != null) {
                            image = new ImageIcon(url);
                        }
                        // on failure, retry relative to each base URL on the style sheet's stack
                        if (image.getImageLoadStatus()==MediaTracker.ERRORED) {
                        	if (ss instanceof HTMLEditor.CustomStyleSheet) {
                        		Vector urlStack = ((HTMLEditor.CustomStyleSheet)ss).urlStack;
                        		
                        		// Tries each stacked base URL in order and stops at the first
                        		// whose image does not report ERRORED. If all of them fail, the
                        		// last failed icon stays in image.
                        		for (int i=0; i<urlStack.size(); i++) {
                        			
	                        		URL stackUrl = new URL((URL)urlStack.elementAt(i), ObnotiaUtilities.convertStyleDeclarationtoURL(value.toString()));
	                        		if(stackUrl != null) {
	                        			image = new ImageIcon(stackUrl);
	                        			if (image.getImageLoadStatus()!=MediaTracker.ERRORED) break;
	                        		} 
                        		}
                        	}
                        }
                    } catch (Throwable thr) {
                        // Any failure, such as a malformed URL, returns null. The image field
                        // keeps whatever icon had been assigned before the failure.
                        return null;
                    }
                }
                return image;
	}
        return null;
    }
}
