/*
 * Turns the video chip's indexed frame buffers into a windowed or full-screen picture, and builds
 * the Swing controls that tune it. switch_colors builds an IndexColorModel from the current
 * palette and wraps the chip's four rasters as cropped images. refresh(boolean) is called per
 * field or frame: it lets the selected Renderer compose an image from the buffer at current_buffer
 * (shown as is, blended with the previous buffer, woven from two fields, or mixed by motion), then
 * moves that index on. force_draw scales the result into draw_buffer, lays scan lines over it and
 * copies it to the label's image or a full-screen BufferStrategy. connect_video_chip must run
 * before default_screen, which sets the crop, allocates the buffers and builds the colour model
 * before it activates the chip.
 */
package output;

import common.Support_Cycle;
import common.Video_chip;
import common.pin.Clock_signal;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;

import input.Keyboard;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import palette.Luma_Coefficents;

import tools.Application;

/**
 * frame, get_box and resized_label are not declared here and come from Application. One instance
 * serves one chip at a time, and connect_video_chip swaps the chip.
 */
public class Video_Display extends Application {
/*  Video_Display contains a set of algorithms for rendering and displaying the data 
 *  produced by the video chip emulator. Everything up to the renderers may be 
 *  considered implementation specific and is decoupled from the rendering 
 *  aspects. 
 *  
 *  A renderer may carry its own state variables and chose to 
 *  be repealed and repacked as necessary. The back buffering system as well is 
 *  optional but it's assumed that any one of the provided options or some type 
 *  of minimal processing will be necessary in most real implementations.
 */


    private boolean repack_required;
    /**
     * Scratch images the renderers draw into. create_draw_buffers reallocates all of them whenever
     * the crop, scale, scan line setting, renderer or full-screen state changes, so a renderer
     * must not keep references to them across those changes.
     */
    private BufferedImage blended_output,weaved_output,weaved_output_even,
    combined_output,combined_weaved,
    odd_lines,even_lines,combined_differences;

    /**
     * Size of the buffer ring. Indices are wrapped with &3 in refresh, capture and the renderers,
     * so this must stay 4 unless those masks change too.
     */
    public static final int buffers=4;

    /**
     * Per-buffer copies of images[] converted to packed int RGB, so the motion adaptive renderer
     * can compare pixel values directly.
     */
    private final BufferedImage [] processed_image=new BufferedImage [buffers];

    /**
     * Derived from the slider components in switch_colors just before the palette is recomputed;
     * the worked defaults are traced there.
     */
    public double saturation;
    public double con;
    public int bri;
    public double gamma_dest=2.2;

    private final ButtonGroup renderer_group=new ButtonGroup();
    /**
     * Current renderer. It starts as the plain "None" renderer and is replaced by whichever
     * renderer's button listener fires.
     */
    private Renderer render;
    private boolean fullscreen;

    private final BufferedImage draw_buffer [] = new BufferedImage[buffers];	//images ready to be displayed
    private final BufferedImage blend_buffer [] = new BufferedImage[buffers];

    /**
     * Ring index from 0 to 3 into the chip rasters. refresh(boolean) advances it, and every
     * renderer and capture read it.
     */
    private int current_buffer;

    public final JPanel deinterlace_mode=get_box("Deinterlacing");//create a labeled box
    public final JCheckBox show_scan_lines=new JCheckBox(VDU.messages.getString("scanlines"));
    /**
     * Kept public and in a field so interlace_mode can switch back to it.
     */
    public final JRadioButton none;
    private final JRadioButton interlace,combine;
    /**
     * Cropped, palette-mapped views of the chip's writable rasters, rebuilt by switch_colors. A
     * BufferedImage built on a raster and its getSubimage share that raster's data, so no pixels
     * are copied per frame.
     */
    private final BufferedImage images [] = new BufferedImage[buffers];

    /**
     * Double-height mask, opaque black on odd rows and transparent elsewhere. It serves as a
     * darkening overlay and, with DST_OUT, removes odd rows in weave_images.
     */
    private BufferedImage scan_lines;
    /**
     * PNG bytes from the latest capture, written to disk by image_loader.
     */
    public byte [] screenshot;

    /**
     * Desktop mode to restore when leaving full screen. It is reread each time full screen is
     * entered.
     */
    private DisplayMode windowed;
    /**
     * Read once in the constructor, so modes added to the device later are not offered.
     */
    private final DisplayMode [] modes;
    /**
     * Mode used for full screen. update_resolution sets it from the three selectors, and
     * fullscreen() matches it against modes.
     */
    private DisplayMode fullscreen_mode;   
    private final GraphicsDevice device;        

    private Video_chip video_chip;

    /**
     * sx, sy give the crop origin inside the chip raster; display_width and display_height give
     * the crop size, all from get_screen_dimensions.
     */
    private int sx,sy,display_width,display_height;
    int width;                 //final display size 
    private int height;
    private int fs_width,fs_height;
    /**
     * Windowed scale factor. It is static, so every instance shares it.
     */
    public static int expand=2;
    private static final Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();   // Get size of screen
    public static final double screen_width=screenSize.getWidth();              // Get width of screen
    /**
     * Stays false until the first chip connects, so that init_frame runs exactly once.
     */
    private boolean video_chip_ready;
    /**
     * Palette indices for a double-height frame. Weave_Renderer fills it, and interlacedImage
     * wraps it without copying.
     */
    private byte [] interlacedPixels;
    private BufferedImage interlacedImage;
    
    public Video_Display() { 	                                                //create the output window

        // Each Renderer constructor adds its own radio button to renderer_group and to the
        // deinterlace panel, so the instances that are not stored stay reachable through their
        // listeners. Only "None" starts selected and current.
        none=(render=new Renderer("None",true)).button;                         //off
        new Blend_Renderer();                                                   //blend
        interlace=new Weave_Renderer().button;                                  //interlace
        combine=new Combined_Renderer().button;                                 //motion adaptive

        // The scan line checkbox goes in after the four renderer buttons, so it appears last in
        // the box.
        deinterlace_mode.add(show_scan_lines);                                                                  //scanlines

        // Channel gains start at the slider midpoint. Multiplier 2 makes the midpoint display as
        // 1.0.
        RGB [ 0 ] = new Color_component("R",.5f,2);
        RGB [ 1 ] = new Color_component("G",.5f,2);
        RGB [ 2 ] = new Color_component("B",.5f,2);

        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();

        modes=env.getDefaultScreenDevice().getDisplayModes();
        device=env.getDefaultScreenDevice();
        // Windowed and full-screen modes both start from the current desktop mode, so the
        // full-screen selectors open on the desktop resolution.
        fullscreen_mode=windowed=device.getDisplayMode();

        dimg_label=new JLabel() ;

        // With traversal keys off, Tab and Shift-Tab reach the keyboard listener as ordinary key
        // events instead of moving focus.
        dimg_label.setFocusTraversalKeysEnabled(false);                         //tab locks focus 
        dimg_label.requestFocus();

        // Toggling scan lines can change windowed_display_height, so the buffers are reallocated
        // at their new height.
        show_scan_lines.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                create_draw_buffers();

            }
        });

        luma_coefficients = new Luma_Coefficents[3];

        // The two numbers are each standard's red and blue luma weights.
        luma_coefficients [ 0 ] = new Luma_Coefficents("Rec. 601 ", .299,  .114);
        luma_coefficients [ 1 ] = new Luma_Coefficents("Rec. 709 ", .2126, .0722);
        luma_coefficients [ 2 ] = new Luma_Coefficents("Rec. 2020", .2627, .0593);

        // Rec. 601 is selected by default. luma must be set before luma() builds its labels from
        // it.
        set_luma_coefficients(0);
    }




    /**
     * Called once, on the first connect_video_chip. With repaint ignored, the window only changes
     * when force_draw draws and calls repaint.
     */
    protected void init_frame() {

        frame.setResizable(false);
        frame.setLayout( new BorderLayout());
        frame.add(dimg_label,BorderLayout.NORTH);

        frame.setBackground(Color.black);

        frame.setIgnoreRepaint(true); // prevent awt force repainting
    }

    //COLOR COMPONENTS

    public class Color_component {

        public final int multiplier;                                                //percision multiplier
        public final float default_value;
        public final String label;
        public float value;

        public Color_component(String label) {

            this.label=label;
            this.default_value=0.5f;
            this.value=0.5f;
            this.multiplier=1;
        }

        public Color_component(String label,float default_value,int multiplier) {

            this.label=label;
            this.value=default_value;
            this.default_value=default_value;
            this.multiplier=multiplier;

        }
    }

    private final Color_component contrast=new Color_component("Contrast",.8f,1);
    private final Color_component saturation_component=new Color_component("Saturation",.5f,2);
    private final Color_component brightness_component=new Color_component("Brightness");
    private final Color_component gamma_component=new Color_component("Gamma",.55f,4);
    public final Color_component [] RGB = new Color_component[3];

    int current_luma_coefficient;

    private final Luma_Coefficents[] luma_coefficients;

    /**
     * Index into the three presets; a value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    void set_luma_coefficients(int luma) {

        this.luma=luma_coefficients[luma];
        current_luma_coefficient=luma;

    }

    public Luma_Coefficents luma;

    private Keyboard keyboard;
    private BufferedImage dimg;



    public final JLabel dimg_label;

    private boolean draw_scan_lines;
    private int windowed_display_height;

    /**
     * Rebuilds the colour model from the sliders and rewraps the chip rasters with it. It needs a
     * connected chip and crop values from default_screen.
     */
    public void switch_colors() {

        // With the default 0.5 this gives 1.0, and the slider's full range gives 0.0 to 2.0.
        saturation=saturation_component.value*80f/40.;     //saturaion = color difference multiplier
        // With the default 0.8 this gives (0.8+0.2)=1.0, rounded to three decimals.
        con=Math.round((contrast.value+.2)*1000.)/1000.;    

        // The default 0.5 gives 0, and the full range runs from -50 to 50.
        bri=(int)(brightness_component.value*100f-50f);
        // The default 0.55 gives 2200/1000=2.2, matching the field's initial value. The range is 0
        // to 4.
        gamma_dest=Math.round(gamma_component.value*4000.)/1000.;

        // updateRGB must run before processed_rgb is read, or the old adjustments would be copied
        // into the colour model.
        video_chip.palettes[video_chip.current_palette].updateRGB();
        int color_count=video_chip.model.getColors().length;

        byte [] red = new byte[color_count];
        byte [] green = new byte[color_count];
        byte [] blue = new byte[color_count];

        // Casting to byte wraps values above 127 to negatives; IndexColorModel reads its byte
        // arrays as unsigned, so 200 still means 200.
        for(int loop=0;loop<color_count;loop++) {

            red[loop]   = (byte)video_chip.palettes[video_chip.current_palette].processed_rgb[loop][0];
            green[loop] = (byte)video_chip.palettes[video_chip.current_palette].processed_rgb[loop][1];
            blue[loop]  = (byte)video_chip.palettes[video_chip.current_palette].processed_rgb[loop][2];
        }

        IndexColorModel colorModel = new IndexColorModel(4, color_count, red, green, blue);

        // One image per chip raster, all sharing the new colour model. A palette change therefore
        // recolours everything without touching pixel data.
        for(int i=0;i<images.length;i++)
            images[i]=new BufferedImage ( colorModel,
                    video_chip.model.writableRasters [i], false, null ).getSubimage(sx,sy,display_width,display_height);   

        // Twice the crop area, because weaving interleaves two fields of display_height rows. For
        // example, 400x200 gives 160000 bytes.
        interlacedPixels=new byte[display_width*display_height<<1];
        
        DataBuffer databuffer=new DataBufferByte(interlacedPixels, interlacedPixels.length, 0);
        // Mask of color_count-1 per pixel: with 16 colours it is 15, which keeps the low four bits
        // of each byte.
        SampleModel sampleModel = new SinglePixelPackedSampleModel(databuffer.getDataType(), display_width, display_height<<1, new int [] {(byte) color_count - 1});                
        WritableRaster writableRaster = Raster.createWritableRaster(sampleModel, databuffer, null);
        interlacedImage = new BufferedImage (colorModel, writableRaster, false, null);

    }

    /**
     * Wires in a chip, either the first one or a replacement. It rebuilds the palette controls and
     * gives the chip a back reference so it can call refresh.
     */
    public void connect_video_chip(Video_chip video_chip) {

        // Clears the old chip's active flag before the field is overwritten; default_screen sets
        // the flag again on the new chip.
        if(video_chip_ready)
            this.video_chip.active=false;//disable old component
        else {           
            video_chip_ready=true; 
            init_frame();
        }
        this.video_chip=video_chip;
        palette();
        video_chip.video_out=this;

        // XOR is true only when the two flags differ. For example, a progressive display meeting
        // an interlaced chip calls interlace_mode(true).
        if(interlace_mode^video_chip.interlace_on)
            interlace_mode(video_chip.interlace_on);
    }

    /**
     * Keys reach the keyboard only while dimg_label has focus, which is why the fullscreen toggle
     * requests focus again.
     */
    public void connectInput(Keyboard keyboard) {

        this.keyboard=keyboard;
        dimg_label.addKeyListener(keyboard);  
        dimg_label.setFocusable(true);

    }


    /**
     * Reallocates every draw and scratch buffer for the current crop, scan line setting, renderer
     * and full-screen state. Old contents are lost, and new images start black.
     */
    private void create_draw_buffers() {

        // Scan lines need spare output rows, so they are off at single scale in a window but
        // allowed in full screen, where the image is stretched.
        draw_scan_lines=show_scan_lines.isSelected()&&(expand>1||fullscreen);
        // Height doubles when scan lines are drawn or a weaving renderer is selected; for example,
        // display_height 200 gives 400 rows.
        windowed_display_height=!draw_scan_lines&&!(interlace.isSelected()||combine.isSelected())?display_height:display_height<<1;

        for(int i=0;i<draw_buffer.length;i++) {

            draw_buffer [ i ] = new BufferedImage (display_width,windowed_display_height,BufferedImage.TYPE_INT_RGB);
            blend_buffer [ i ] = new BufferedImage (display_width,display_height,BufferedImage.TYPE_INT_RGB);
            processed_image [ i ] = new BufferedImage (display_width,display_height,BufferedImage.TYPE_INT_RGB);                                        

        }
        blended_output=new BufferedImage (display_width,display_height,BufferedImage.TYPE_INT_RGB);
        weaved_output=new BufferedImage (display_width,windowed_display_height,BufferedImage.TYPE_INT_RGB);
        combined_output=new BufferedImage (display_width,windowed_display_height,BufferedImage.TYPE_INT_RGB);
        // These three and the line images are ARGB because their zero pixels must stay transparent
        // when they are composited.
        weaved_output_even=new BufferedImage (display_width,windowed_display_height,BufferedImage.TYPE_INT_ARGB);
        combined_weaved=new BufferedImage (display_width,windowed_display_height,BufferedImage.TYPE_INT_ARGB);

        even_lines=new BufferedImage (display_width,display_height,BufferedImage.TYPE_INT_ARGB);
        odd_lines=new BufferedImage (display_width,display_height,BufferedImage.TYPE_INT_ARGB);
        combined_differences=new BufferedImage (display_width,display_height,BufferedImage.TYPE_INT_ARGB);

        // Renderer.refresh reads this and packs the window once the next frame is drawn.
        repack_required=true;// request the app to repack when upscaling

    }

    /**
     * The order matters: the label image is sized first, then the registered hook runs, then the
     * buffers are rebuilt for the new scale.
     */
    void resize(int expand) {

        Video_Display.expand=expand;

        int [] w_h=video_chip.model.get_w_h(expand,false);

        width=w_h [ 0 ];
        height=w_h [ 1 ];
        resize_panels();
        // Runs whatever hook register_refresh installed.
        refresh.execute();  //recall the something has changed in the app               
        create_draw_buffers();

    }

    /**
     * The ImageIcon holds dimg itself, so force_draw can draw into dimg and the label shows it
     * after a repaint.
     */
    protected void resize_panels() {

        dimg= new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);
        dimg_label.setHorizontalAlignment(SwingConstants.CENTER);
        dimg_label.setIcon(new ImageIcon(dimg));
    }

    /**
     * Sets up the display for the connected chip's screen: crop, scan line mask, scale, colours
     * and window. It activates the chip last, once everything it will draw into exists.
     */
    public void default_screen() {

        // The dimensions array is laid out as {x, width, y, height}.
        int [] dimensions = video_chip.model.get_screen_dimensions();

        sx=dimensions [ 0 ];
        display_width=dimensions [ 1 ];
        sy=dimensions [ 2 ];
        display_height=dimensions [ 3 ];

        // A new ARGB_PRE image starts fully transparent, so only the drawn rows become opaque
        // black. For display_height 200 there are 400 rows, with lines on rows 1, 3 ... 399.
        scan_lines=new BufferedImage(display_width,display_height<<1,BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics scan_graphics=scan_lines.createGraphics();                                       
        scan_graphics.setColor(Color.black);                                
        for(int h=1;h<display_height<<1;h+=2)
            scan_graphics.drawLine(0,h,display_width,h);

        // Both calls need the crop values set above: resize allocates buffers of that size, and
        // switch_colors crops the rasters to it.
        resize(expand);
        switch_colors();

        // Shows the window on first use only. In full screen the frame is already owned by the
        // device.
        if(!fullscreen&&!frame.isVisible())
            frame.setVisible(true);
        video_chip.active=true;

        information();

    }

    /**
     * Renders using the current index before moving it, then returns the new index for the chip to
     * use.
     */
    public int refresh(boolean display_this_frame) {                            //when line is ready interlaced or progressive

        if(display_this_frame)   
            render.refresh();

        // Interlaced mode: an odd field sets bit 0, and an even field clears bit 0 and flips bit
        // 1. From 0 the sequence goes odd→1, even→2, odd→3, even→0, so each pair {0,1} or {2,3}
        // holds one field of each parity.
        if(interlace_mode) {//returns flip
            if(odd_line)
                current_buffer|=1;
            else {//even line only
                current_buffer&=~1;
                current_buffer^=2;
            }
        }
        else {//progressive
            // Progressive mode cycles 0→1→2→3→0.
            current_buffer++;current_buffer&=3;
        }
        return current_buffer;
    }

    /**
     * Draws without moving current_buffer.
     */
    public void refresh() {                                                     //non interlaced refresh output   
        render.refresh();
    }   

    /**
     * Encodes the most recently drawn buffer as PNG bytes in screenshot, scaled to the chip's
     * reported size.
     */
    public void capture() {                                                     //grab video still frame

        // Asks for twice the base height when the draw buffers hold doubled rows.
        int [] w_h=video_chip.model.get_w_h((show_scan_lines.isSelected()&&expand>1)
                ||interlace.isSelected()||combine.isSelected()?2:1,true);
        BufferedImage ss=new BufferedImage(w_h [ 0 ], w_h [ 1 ], BufferedImage.TYPE_INT_RGB);

        Graphics2D g=ss.createGraphics();
        // Reads the previous slot because refresh has already advanced current_buffer; for
        // example, 0 reads buffer 3.
        g.drawImage(draw_buffer[(current_buffer-1)&3], 0, 0, w_h [ 0 ],w_h [ 1 ], null);
        g.dispose();                    

        // Encoding happens in memory. On failure the trace is printed and the previous screenshot
        // is kept.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            ImageIO.write(ss, "PNG", stream);
            screenshot= stream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Installs title updates on the clock. The title shows the status text, the chip's frame count
     * and the lag in ms, or "??" while lag_invalid is set; reset shows "Paused".
     */
    public void startTitle(final String message,final Clock_signal clock_signal) {

        clock_signal.status=new Support_Cycle() {
            public void execute() {
                frame.setTitle(clock_signal.status(message.toUpperCase())+" "+video_chip.frames()+"  ("+(clock_signal.lag_invalid?"??":""+clock_signal.lag+"ms")+")");      
            }               
            public void reset() {
                frame.setTitle("Paused");
            }
        };

    }

    /**
     * Convenience overload that turns a path string into a File.
     */
    private static void writefile(String filename,byte [] filecontents) {

        writefile(new File(filename),filecontents);

    }

    private static void writefile(File output,byte [] filecontents) {

        System.out.println(output);

        // try-with-resources closes the stream even when the write fails. Errors are printed, not
        // thrown.
        try (FileOutputStream out =new FileOutputStream(output)) {
            out.write(filecontents);
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Font getFont(String fontname) {

        return new Font(fontname,Font.PLAIN,get_font_size());
    }

    /**
     * Scales a 14 pixel font by screen DPI over 96: at 96 dpi it stays 14, and at 144 dpi it
     * becomes 21.
     */
    private static int get_font_size() {

        return (int) Math.round(14*(double)Toolkit.getDefaultToolkit().getScreenResolution()/96);

    }

    // FULLSCREEN		

    public final Support_Cycle toggle_fullscreen=new Support_Cycle() {

        // Either way, the keyboard is reset and focus goes back to the label. This needs
        // connectInput to have run, because keyboard is dereferenced here.
        public void execute() {

            if(fullscreen)                                                      //switching to windowed mode
            exitfullscreen(); 
            else                                                                //switching to fullscreen
            fullscreen();
            keyboard.reset_keyboard();
            dimg_label.requestFocus();

        }
    };

    /**
     * Top-left position of the centred image on the full-screen surface, set by fullscreen().
     */
    private int fs_x;
    private int fs_y;

    /**
     * Leaves full screen: it restores the desktop mode, gives the window back its decorations and
     * rebuilds the buffers.
     */
    private void exitfullscreen() {

        fullscreen=false;

        if(device.isDisplayChangeSupported())
        device.setDisplayMode(windowed);
        device.setFullScreenWindow(null);
        // Frame.setUndecorated throws IllegalComponentStateException on a displayable frame, so
        // the frame is disposed first and shown again afterwards.
        frame.dispose();
        frame.setUndecorated(false);
        frame.setVisible(true);
        frame.setAlwaysOnTop(false);
        // draw_scan_lines depends on the fullscreen flag, which has just been cleared.
        create_draw_buffers();
    }

    /**
     * Enters full screen at the selected mode. The picture is centred and, if requested, its width
     * follows the chip's pixel aspect instead of the screen's.
     */
    private void fullscreen() {

        int [] ratios=video_chip.model.screen_ratio();
        // Picture aspect including the chip's pixel ratio. For example, 320x200 with ratio {1,1}
        // gives 1.6.
        double aspect=(double)(display_width*ratios [ 0 ])/(display_height*ratios [ 1 ]);
        // DisplayMode.equals compares width, height, depth and rate. If nothing matches, the
        // previous fullscreen_mode is kept.
        DisplayMode find=new DisplayMode(fullscreen_mode.getWidth(),fullscreen_mode.getHeight(),(Integer) bit_depth_select.getSelectedItem(),(Integer) refresh_rate_select.getSelectedItem());
        for(DisplayMode mode:modes) 
        if(find.equals(mode)) 
            fullscreen_mode=mode;

        fs_height=fullscreen_mode.getHeight();
        // With keep_aspect, 1.6 at 1080 rows gives a width of 1728; otherwise the whole screen
        // width is used.
        fs_width=keep_aspect.isSelected()?(int)(aspect*fs_height):fullscreen_mode.getWidth();

        boolean isFullScreen = device.isFullScreenSupported();

        // If full screen is unsupported nothing switches, though the centring offsets below are
        // still computed.
        if (isFullScreen) {
            frame.setVisible(false);
            frame.dispose();
            frame.setUndecorated(true);

            // Saves the desktop mode so exitfullscreen can restore it.
            windowed=device.getDisplayMode();                                   //for switching back to windowed mode
            device.setFullScreenWindow(frame);
            // force_draw draws full-screen frames through this two-buffer strategy.
            frame.createBufferStrategy(2);
            frame.setAlwaysOnTop(true);

            if(device.isDisplayChangeSupported())                               //sets the device mode
            device.setDisplayMode(fullscreen_mode);
            // The flag must be set before the buffers are rebuilt so that scan lines can be
            // enabled at single scale.
            fullscreen=true; 
            create_draw_buffers();
        }

        // Centres the picture: on a 1920 wide screen, a 1728 wide picture starts at 960-864=96.
        fs_x=(fullscreen_mode.getWidth()>>1)-(fs_width>>1);
        fs_y=(fullscreen_mode.getHeight()>>1)-(fs_height>>1);

    }	

    private final File_format [] image_format={new File_format("png")};
    private final File_loader image_loader = new File_loader(image_format,"Screenshot",new File("./screenshots")){

        // Writes the bytes from the last capture to the file the user picked.
        public void save(boolean confirm) {

            if(chosefile("Save","Save")) 
            writefile(filename,screenshot);
        }
    };


    /**
     * capture runs on the calling thread so the image matches the current frame. The save dialog
     * and the write then run on a new thread.
     */
    public final Support_Cycle save_screen_shot=new Support_Cycle() {
        public void execute() {
            capture();
            new Thread(new Runnable(){
                public void run(){
                    image_loader.save(true);
                }}).start();

        }
    };

    /**
     * Replaced through register_refresh; resize calls it after a scale change.
     */
    private Support_Cycle refresh=new Support_Cycle();

    public void register_refresh(Support_Cycle refresh) {
        this.refresh=refresh;
    }

    JComboBox screen_resolution_select() {
        return new Screen_Resolution_Select(get_screen_resolutions());
    }


    /**
     * Lists each distinct screen resolution once, sorted by width and then height.
     */
    private Dimension [] get_screen_resolutions() {

        TreeMap<Integer,DisplayMode> sort= new TreeMap <Integer,DisplayMode>();
        // The key packs width over height; for example, 1920x1080 becomes (1920<<16)|1080. Modes
        // that differ only in depth or rate share a key and collapse to one.
        for(DisplayMode mode:modes)
            sort.put((mode.getWidth()<<16)|mode.getHeight(), mode);

        Iterator it = sort.entrySet().iterator();        
        // The number of distinct resolutions, equal to the map's size.
        int number_of_modes=sort.entrySet().toArray().length;
        int i=0;
        Dimension [] screen_modes=new Dimension [ number_of_modes ];        

        while(it.hasNext()) {

            Map.Entry entry=(Map.Entry) it.next();
            DisplayMode mode=(DisplayMode) entry.getValue();          
            screen_modes [ i++ ]=new Dimension(mode.getWidth(),mode.getHeight());
        }

        return screen_modes;

    } 

    /**
     * Resolution chooser. A change refills the depth and rate boxes through update_resolution.
     */
    private class Screen_Resolution_Select extends JComboBox {

        private int current_selection;
        private final Dimension [] screen_modes;

        public Screen_Resolution_Select (final Dimension [] resolutions) {

            screen_modes=resolutions;

            // Stays 0 if the desktop resolution is not in the list.
            current_selection=0;                                   //find current screen selection (counting from zero)

            // Seeds the depth and rate from the current mode, so update_resolution can keep them
            // while its boxes are still empty.
            fs_refresh_rate=fullscreen_mode.getRefreshRate();
            fs_bit_depth=fullscreen_mode.getBitDepth();

            for(int i=0;i<screen_modes.length;i++) {

                if(fullscreen_mode.getWidth()==screen_modes [ i ].getWidth()&&
                        fullscreen_mode.getHeight()==screen_modes [ i ].getHeight())
                    current_selection=i;

                addItem((int)screen_modes [ i ].getWidth()+" x "+(int)screen_modes [ i ].getHeight());
            }

            // The selection is set before the listener is added, so it does not trigger an update.
            setSelectedIndex(current_selection);

            addActionListener (new ActionListener () {              
                public void actionPerformed(ActionEvent actionEvent) {
                    int i=getSelectedIndex();

                    // Choosing the same entry again does nothing.
                    if(current_selection!=i) {
                        current_selection=i;
                        update_resolution((int)screen_modes [ i ].getWidth(),(int)screen_modes [ i ].getHeight(),modes);
                    }
                }
            });

            // Fills the depth and rate boxes for the starting resolution.
            update_resolution(fullscreen_mode.getWidth(),fullscreen_mode.getHeight(),modes); //update the box to match the resolution
        }
    }

    /**
     * Narrows the modes to one resolution, then to one bit depth, and picks a refresh rate. It
     * keeps the user's current choices where they still exist, sets fullscreen_mode and refills
     * both boxes in ascending order.
     */
    private void update_resolution(int res_width,int res_height,DisplayMode [] display_modes) {

        // The sequential integer keys only collect the matching modes.
        Map<Integer,DisplayMode> bit_depth=new HashMap<Integer,DisplayMode>();
        int n=0;
        for(DisplayMode mode:display_modes) { 

            if(mode.getWidth()==res_width&&mode.getHeight()==res_height) {

                bit_depth.put(n++,mode);
            }
        }

        display_modes=new DisplayMode [ bit_depth.size() ];
        int i=0;

        for(Map.Entry<Integer,DisplayMode> entry:bit_depth.entrySet())
            display_modes [ i++ ]=entry.getValue();

        //select bit depth

        if(display_modes.length==0)
            return;

        // Prefers the depth already chosen in the box over the seeded value.
        if(bit_depth_select.getItemCount()>0)
            fs_bit_depth=(Integer) bit_depth_select.getSelectedItem();

        // Falls back to the first mode's depth when the wanted one is not offered at this
        // resolution.
        if(!find_bit_depth(display_modes, fs_bit_depth))
            fs_bit_depth=display_modes [ 0 ].getBitDepth(); 

        Map<Integer,DisplayMode> refresh_rate=new HashMap<Integer,DisplayMode>();
        n=0;                

        Set<Integer> bit_depths=new TreeSet<Integer>();

        // bit_depths collects every depth at this resolution for the box, while only modes at the
        // chosen depth go on to the rate step.
        for(DisplayMode mode:display_modes) { 

            bit_depths.add(mode.getBitDepth());
            if(mode.getBitDepth()==fs_bit_depth) 
                refresh_rate.put(n++,mode);
        }

        display_modes=new DisplayMode [ refresh_rate.size() ];
        i=0;

        for(Map.Entry<Integer,DisplayMode> entry:refresh_rate.entrySet())
            display_modes [ i++ ]=entry.getValue();

        //select refresh rate

        if(display_modes.length==0)
            return;

        // Prefers the rate already chosen in the box.
        if(refresh_rate_select.getItemCount()>0)
            fs_refresh_rate=(Integer) refresh_rate_select.getSelectedItem();

        if(!find_refresh_rate(display_modes, fs_refresh_rate))
            fs_refresh_rate=display_modes [ 0 ].getRefreshRate(); 

        Set<Integer> refresh_rates=new TreeSet<Integer>();

        // The last mode with the chosen rate becomes fullscreen_mode.
        for(DisplayMode mode:display_modes) { 
            refresh_rates.add(mode.getRefreshRate());
            if(mode.getRefreshRate()==fs_refresh_rate)
                fullscreen_mode=mode;

        }

        // The boxes are rebuilt from the TreeSets, so their items are in ascending order.
        bit_depth_select.removeAllItems();
        refresh_rate_select.removeAllItems();                

        n=0;

        int index=0;

        // Records the position of the chosen value so it can be reselected after the rebuild.
        for(int value:bit_depths) {                            //update the box to match the resolution

            bit_depth_select.addItem(value);
            if(value==fs_bit_depth)
                index=n;
            n++;                
        }

        bit_depth_select.setSelectedIndex(index);

        n=0;
        index=0;

        for(int value:refresh_rates) {                            //update the box to match the resolution

            refresh_rate_select.addItem(value);
            if(value==fs_refresh_rate)
                index=n;
            n++;                
        }

        refresh_rate_select.setSelectedIndex(index);

    }

    /**
     * Linear search for a mode with the given depth.
     */
    private boolean find_bit_depth(DisplayMode [] display_modes,int bit_depth) {

        for(DisplayMode mode:display_modes)
            if(mode.getBitDepth()==bit_depth)
                return true;

        return false;

    }

    /**
     * Linear search for a mode with the given refresh rate.
     */
    private boolean find_refresh_rate(DisplayMode [] display_modes,int refresh_rate) {

        for(DisplayMode mode:display_modes)
            if(mode.getRefreshRate()==refresh_rate)
                return true;

        return false;
    }

    /**
     * Filled by update_resolution and read by fullscreen() when it builds the mode to look for.
     */
    final JComboBox refresh_rate_select=new JComboBox();

    /**
     * Depth and rate wanted for full screen, kept between rebuilds of the boxes.
     */
    private int fs_bit_depth,fs_refresh_rate;

    final JComboBox bit_depth_select=new JComboBox();

    // END FULLSCREEN

    // INTERLACE MODE

    private boolean interlace_mode;

    /**
     * Called when the chip's interlace state changes. It switches to weaving automatically only
     * when no deinterlacer was chosen, and switches back only if it did so itself.
     */
    public void interlace_mode(boolean set) {                            //detected in video chip

        interlace_mode=set;

        if(set) {

            // A renderer the user picked, such as Blending, is left alone.
            if(none.isSelected()) {

                interlace.setSelected(true);
                // Setting the button fires its listener, which reallocates the buffers and makes
                // weaving current.
                interlace_set=true;
            }

        }
        else if(interlace_set) {

            interlace_set=false;
            none.setSelected(true);
        }

    }

    /**
     * Records that weaving was selected automatically, so leaving interlace mode can undo it.
     */
    private boolean interlace_set;

    /**
     * Set from outside the class and read by refresh(boolean) to decide which field half the index
     * moves to.
     */
    public boolean odd_line;

    /**
     * Base renderer, which shows the current buffer as is. Subclasses override render() to compose
     * a frame and ready() to skip frames.
     */
    private class Renderer {

        public final JRadioButton button;

        public Renderer (String title, boolean selected) {

            button=new JRadioButton(title,selected);

            final Renderer renderer=this;

            button.addItemListener(new ItemListener() {

                // windowed_display_height depends on the selected renderer, so the buffers are
                // rebuilt before this renderer becomes current.
                public void itemStateChanged(ItemEvent e) {
                    create_draw_buffers();

                    render=renderer;

                }
            });               

            renderer_group.add(button);
            deinterlace_mode.add(button);

        }

        /**
         * Composes into draw_buffer[current_buffer] and then presents it, either to the
         * full-screen strategy or to the label's image.
         */
        public void force_draw() {

            Graphics2D g=draw_buffer[current_buffer].createGraphics();
            // SRC replaces the pixels, so nothing from the buffer's previous use shows through.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));            
            // When windowed_display_height is doubled, each source row is stretched over two
            // output rows.
            g.drawImage(render(), 0, 0, display_width, windowed_display_height, null); //image
            if(draw_scan_lines) {         //scanlines                    
                // Darkens odd rows by 10%: a white pixel there becomes about 230.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));    
                g.drawImage(scan_lines, 0, 0,null);
            }
            if(video_chip.debug_mode)
                g.drawString("DEBUG MODE", display_width/2, 20);

            if(fullscreen) { 

                BufferStrategy strategy=frame.getBufferStrategy();

                // Standard BufferStrategy loops: redraw while the contents are restored, and show
                // again if they are lost.
                do {
                    do {
                        Graphics2D graphics=(Graphics2D) strategy.getDrawGraphics();
                        graphics.drawImage(draw_buffer[current_buffer], fs_x, fs_y, fs_width,fs_height, null);
                        graphics.dispose();

                    } while(strategy.contentsRestored());
                    strategy.show();
                } while(strategy.contentsLost());

            }
            else {

                // In a window, the frame is scaled to the label size and the frame is repainted,
                // because automatic repaint is ignored.
                g=dimg.createGraphics();
                g.drawImage(draw_buffer[current_buffer], 0, 0,width,height,null);

                frame.repaint();

            }

            // Disposes the graphics last used above.
            g.dispose();                    
        }

        /**
         * Called once per displayed frame. The hook runs on every call, but drawing only happens
         * when ready().
         */
        public void refresh() {

            execute_on_refresh.execute();

            if(ready()) {

                force_draw();
                
                // Packing waits until the window is visible; in full screen the flag stays set
                // until windowed mode returns.
                if(repack_required&&!fullscreen) {

                    repack_required=false;
                    frame.revalidate();
                    frame.pack();

                }
            }
        }

        BufferedImage render() {

            return images[current_buffer];

        }

        public boolean ready() {

            return true;
        }
    }

    /**
     * Averages the current buffer with the previous one, which hides flicker between alternate
     * frames.
     */
    private class Blend_Renderer extends Renderer {

        public Blend_Renderer () {

            super("Blending",false);
        }

        BufferedImage render() {

            // The previous slot wraps, so buffer 0 blends with buffer 3.
            return blend_images(images[current_buffer],images[(current_buffer-1)&3],blended_output);

        }
    }

    /**
     * Draws the first image opaque and the second at half opacity over it: values 200 and 100 give
     * 150.
     */
    private BufferedImage blend_images(BufferedImage first_image,BufferedImage second_image,BufferedImage output) {

            Graphics2D g=output.createGraphics();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
            g.drawImage(first_image, 0, 0, null);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f)); //draw frames with opacity
            g.drawImage(second_image, 0, 0, null);
            return output;
    }

    /**
     * Produces a double-height frame with even rows from first_image and odd rows from
     * second_image.
     */
    private BufferedImage weave_images(BufferedImage first_image,BufferedImage second_image,BufferedImage output) {

            Graphics2D g=weaved_output_even.createGraphics();

            // When the output is ARGB, the inputs can hold zero (transparent) pixels, so the work
            // surface is cleared first to keep the last frame from showing through.
            if(output.getType()==BufferedImage.TYPE_INT_ARGB) {//clear alpha channel
                
                g.setComposite(AlphaComposite.Clear);                
                g.fillRect(0, 0, display_width, windowed_display_height);
            }
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
            g.drawImage(first_image, 0, 0 ,display_width, windowed_display_height, null);
            // DST_OUT keeps the destination only where scan_lines is transparent, which removes
            // the odd rows of the first image.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT));
            g.drawImage(scan_lines, 0, 0, null);
            g=output.createGraphics();

            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
            // The second image fills every row first, then the holed first image goes on top, so
            // its odd rows show the second image.
            g.drawImage(second_image, 0, 0, display_width, windowed_display_height, null);

            g.drawImage(weaved_output_even, 0, 0, display_width, windowed_display_height, null);
            g.dispose();

            return output;
    }

    /**
     * Interleaves the palette indices of the two fields of a pair into interlacedImage, with no
     * colour conversion.
     */
    private class Weave_Renderer extends Renderer {

        public Weave_Renderer() {

            super("Weaving",false);
        }

        BufferedImage render() {
            
            // The other field is the same pair with bit 0 cleared: buffer 3 pairs with 2, and
            // buffer 1 pairs with 0.
            byte [] pixels_current=video_chip.model.pixel_buffers[current_buffer];
            byte [] pixels_other=video_chip.model.pixel_buffers[current_buffer&2];

            
            int pos=0;
            // Bytes to skip from the end of one cropped row to the start of the next. For example,
            // 65 cycles times 8 pixels gives a stride of 520, and a width of 400 leaves 120.
            int rb=video_chip.model.cycles_per_line*video_chip.model.pixels_per_cycle-display_width;
            // Offset of the crop origin: sy full rows plus sx pixels.
            int p1=sy*video_chip.model.cycles_per_line*video_chip.model.pixels_per_cycle+sx;
            int p2=p1;
            
            for(int y=0;y<windowed_display_height;y+=2) {
                // Each source row becomes two output rows, first from the current field and then
                // from the other field at the same offset.
                for(int end=pos+display_width;pos<end;interlacedPixels[pos++]=pixels_current[p1++]);
                for(int end=pos+display_width;pos<end;interlacedPixels[pos++]=pixels_other[p2++]);
                
                p2=p1=p1+rb;                
            }
            
            return interlacedImage;
        }

        /**
         * Draws only when current_buffer is odd (1 or 3), once per field pair.
         */
        public boolean ready() {

            return (current_buffer&1)==1;
        }
    }

    /**
     * Fills with fully transparent pixels and sets the composite back to SRC_OVER.
     */
    private void clear_image(BufferedImage image) {

        Graphics2D g=image.createGraphics();

        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        g.dispose();

    }

    /**
     * Shows a woven image where the fields agree over time, and the current field wherever the
     * blended frames show motion.
     */
    private class Combined_Renderer extends Renderer {

        public Combined_Renderer() {
            super("Motion Adaptive Blending",false);
        }

        @Override
        protected BufferedImage render() {

            clear_image(combined_weaved);
            Graphics2D g=processed_image[current_buffer].createGraphics();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));            
            // Copies the indexed image into int RGB so that pixels can be compared as integers.
            g.drawImage(images[current_buffer], 0, 0, null);
            blend_buffer[current_buffer]=blend_images(images[current_buffer],images[(current_buffer-1)&3],blend_buffer[current_buffer]);           

            // Compares the buffer with the same-parity buffer of the other pair (index ^2) and
            // keeps the pixels that match, in odd_lines or even_lines.
            if((current_buffer&1)==1)
                odd_lines=get_same(processed_image[current_buffer],processed_image[current_buffer^2],odd_lines);
            else
                even_lines=get_same(processed_image[current_buffer],processed_image[current_buffer^2],even_lines);

            // Layers, bottom up: the current image stretched, the woven unchanged lines, then the
            // moving regions from the current frame.
            g=combined_output.createGraphics();

            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
            g.drawImage(images[current_buffer], 0, 0, display_width, windowed_display_height, null);
            g.drawImage(weave_images(odd_lines,even_lines,combined_weaved), 0, 0, display_width, windowed_display_height, null);
            g.drawImage(get_differences(blend_buffer[current_buffer],blend_buffer[(current_buffer-1)&3],processed_image[current_buffer]), 0, 0, display_width, windowed_display_height, null);

            return combined_output;
        }

        /**
         * Marks pixels whose blended value changed and copies the current frame there, with a
         * two-pixel margin on each side. Everything else is set to 0.
         */
        private BufferedImage get_differences(BufferedImage current,BufferedImage previous,BufferedImage processed) {

            int edge=2;
            int [] out=((DataBufferInt)combined_differences.getRaster().getDataBuffer()).getData();
            int [] pixels_current=((DataBufferInt)current.getRaster().getDataBuffer()).getData();
            int [] pixels_previous=((DataBufferInt)previous.getRaster().getDataBuffer()).getData();
            int [] pixels_processed=((DataBufferInt)processed.getRaster().getDataBuffer()).getData();

            boolean found=false;

            int ttl=0;
            int difference;
            int left_edge;
            int right_edge=0;

            for(int p=0;p<pixels_current.length;p++) {

                // The 0x010101 bias together with the 0xfcfcfc mask ignores small changes. Equal
                // pixels give 0x010101&0xfcfcfc=0, a change of 2 gives 0x010103, which also masks
                // to 0, and a change of 3 gives 0x010104, which masks to 4 and counts as motion.
                difference=Math.abs(pixels_current[p]-pixels_previous[p])+0x010101;
                ttl--;

                if((difference&0xfcfcfc)!=0) {  

                    out[p]=pixels_processed[p];
                    // Each moving pixel resets the countdown, so a region stays open for two
                    // pixels after its last change.
                    ttl=edge;

                    if(!found) {

                        found=true;                                             //flag the now                        
                        // Back-fills the two pixels before the region, but not into the previous
                        // region. Because right_edge starts at 0, a region at p=0 clamps its
                        // back-fill start of -2 to 0.
                        left_edge=p-edge;                                       //the leading edge could have been missed entirely

                        if(left_edge<right_edge)
                            left_edge=right_edge;

                        for(;left_edge<p;left_edge++) 
                            out[left_edge]=pixels_processed[left_edge];                              
                    }

                }
                if(found) {

                    // For example, with motion only at p=10, pixels 11 and 12 are still copied,
                    // the region closes at 12, and right_edge becomes 13.
                    if(ttl<=0) {//trailing edge.
                        found=false;
                        right_edge=p+1;
                    }

                    out[p]=pixels_processed[p];       

                }
                else
                    out[p]=0;//transparent

            }                

            return combined_differences;

        }

        /**
         * Copies pixels that are equal in both images and writes 0 where they differ.
         */
        private BufferedImage get_same(BufferedImage current,BufferedImage opposite,BufferedImage output) {

            int [] out=((DataBufferInt)output.getRaster().getDataBuffer()).getData();
            int [] pixels_current=((DataBufferInt)current.getRaster().getDataBuffer()).getData();
            int [] pixels_opposite=((DataBufferInt)opposite.getRaster().getDataBuffer()).getData();

            for(int p=0;p<pixels_current.length;p++)                
                out[p]=pixels_current[p]==pixels_opposite[p]?pixels_current[p]:0;

            return output;

        } 
    }


    /**
     * Hook run at the start of every Renderer.refresh, even when the frame is not drawn.
     */
    public Support_Cycle execute_on_refresh=new Support_Cycle();	

    /**
     * Prints the chosen full-screen width, height, depth and rate.
     */
    private void fs_status() {

        System.out.println(fullscreen_mode.getWidth()+","+fullscreen_mode.getHeight()+" "+fullscreen_mode.getBitDepth()+" "+fullscreen_mode.getRefreshRate());

    }

    // PALETTE

    public JPanel colors() {

        // Builds the colour panel: palette and luma choices side by side, then the seven sliders
        // and a reset button.
        JPanel colors=get_box();
        JPanel color_holder=new JPanel( new GridLayout(1,2));                               
        color_holder.add(palette);
        color_holder.add(luma());

        colors.add(color_holder);

        JPanel panel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createTitledBorder("Colour Output"));

        JPanel effects=get_box();

        // Fills all seven slots of sliders, which set_default_color_components loops over.
        sliders [ 0 ] = new Custom_JSlider(RGB [ 0 ]);
        sliders [ 1 ] = new Custom_JSlider(RGB [ 1 ]);
        sliders [ 2 ] = new Custom_JSlider(RGB [ 2 ]);                            
        sliders [ 3 ] = new Custom_JSlider(saturation_component);
        sliders [ 4 ] = new Custom_JSlider(brightness_component);
        sliders [ 5 ] = new Custom_JSlider(contrast);  
        sliders [ 6 ] = new Custom_JSlider(gamma_component);  

        for(Custom_JSlider slider:sliders)
            effects.add(slider);

        JButton reset_sliders=new JButton("Reset Sliders");

        reset_sliders.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                set_default_color_components();
            }
        });
        JPanel reset_holder=new JPanel(new FlowLayout(FlowLayout.CENTER));
        reset_holder.add(reset_sliders);
        effects.add(reset_holder);           
        panel.add(effects);
        colors.add(panel);

        return colors;
    }

    /**
     * When false, slider changes update their values without rebuilding the colour model.
     */
    private boolean update_now=true;

    /**
     * Resets every slider with updates held off, then rebuilds the colours once instead of up to
     * seven times.
     */
    public void set_default_color_components( ) {

        update_now=false;
        for(Custom_JSlider slider:sliders)
            slider.reset();
        update_now=true;
        switch_colors();
    }



    private final Custom_JSlider [] sliders=new Custom_JSlider [ 7 ];  

    /**
     * Binds a JSlider to a Color_component: the slider position maps to a value from 0 to 1, and
     * the label shows that value times the multiplier.
     */
    class Custom_JSlider extends JPanel {

        private final JSlider slider;
        public final JLabel label,display_value;
        final Color_component component;

        public Custom_JSlider(Color_component component) {

            this.component=component;
            slider=new JSlider();
            label=resized_label(component.label,10);
            display_value=resized_label(component.value*component.multiplier+"",5);                              

            add(label);
            add(display_value);
            add(slider);


            // JSlider defaults to 0 to 100, so a default of 0.55 puts it at 55. The value is set
            // before the listener is added, so construction does not call switch_colors.
            slider.setValue((int)(component.default_value*slider.getMaximum()));

            slider.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {

                    int v=slider.getValue();

                    // For example, position 60 out of 100 gives 0.6, which shows as 2.4 on the
                    // gamma slider.
                    component.value=(float) v/slider.getMaximum();

                    display_value.setText(""+(component.value*component.multiplier));
                    if(update_now)                                                    
                        switch_colors();    

                }
            });                                          

        }

        /**
         * setValue only fires the change listener when the position actually moves.
         */
        public void reset() {

            slider.setValue((int)(component.default_value*slider.getMaximum()));

        }

    }


    final JPanel palette=get_box("Palette");

    private Grouped_Buttons palette_buttons;



    /**
     * Rebuilds the palette buttons for the connected chip, plus a loader for a custom palette in
     * the last slot. That slot stays disabled until a file loads.
     */
    public void palette() {

        palette.removeAll();//clear panel for resizing

        palette_buttons=new Grouped_Buttons(palette,video_chip.get_palette_labels(),video_chip.current_palette,0,false) {
            protected void execute(int value) {

                video_chip.current_palette=value;
                switch_colors();
            }           
        };

        int custom_palette_pos=video_chip.palettes.length-1;
        // A reference to the chip's own array, so parsed values go straight into that palette.
        final int [][] custom_palette=video_chip.palettes[custom_palette_pos].rgb;

        palette_buttons.enable_button(custom_palette_pos,false); //disable until load

        File_format vpl=new File_format("vpl") {
            @Override
            public void read(byte[] buffer) {

                // The file is decoded with the platform charset and split on newlines. Blank lines
                // and lines starting with '#' are skipped, and lines after the palette is full are
                // ignored.
                String filecontents=new String(buffer,Charset.defaultCharset());                
                String [] lines=filecontents.split("\n");
                int color_number=0;
                for(String raw_line:lines) {

                    String line=raw_line.trim();//clean string
                    if (line.length()>0&&color_number<custom_palette.length) { //ignore line                        
                        if(line.charAt(0)!='#') { //ignore comments                               

                            String [] rgb=line.split("\\s+");//split on one or more spaces

                            // Each entry needs exactly four fields separated by whitespace;
                            // otherwise parsing stops and the slot stays disabled.
                            if(rgb.length!=4) {
                                System.out.println("invalid file structure");
                                return;
                            }
                            System.out.println();
                            for(int c=0;c<4;c++ ) {

                                String colorcomponent=rgb[c];

                                // Fields must be hexadecimal, so "0 FF 10 a" parses as 0, 255, 16,
                                // 10.
                                if(!colorcomponent.matches("[0-9a-fA-F]+")) {
                                    System.out.println("invalid entry :"+colorcomponent);
                                    return;
                                }
                                System.out.print(colorcomponent+" ");
                                custom_palette[color_number][c]=Integer.parseInt(colorcomponent,16);

                            }
                            color_number++;
                        }
                    }
                }

                // Only a file read to the end enables and selects the custom slot.
                palette_buttons.enable_button(custom_palette_pos,true);
                palette_buttons.set_button(custom_palette_pos);

                // Rebuilds the palette's derived values from the new entries before the colour
                // model is rebuilt.
                video_chip.palettes[custom_palette_pos].init_YUV();
                switch_colors();
            }
        };

        JButton load_palette_button=new JButton("load custom");

        load_palette_button.addActionListener(new File_loader(new File_format[]{vpl},"",new File("./vpl")).load_byte);
        palette.add(load_palette_button);

    }
    
    /**
     * Preset chooser for the luma weights, with labels showing the active Wr, Wg and Wb.
     */
    private JPanel luma() {
        
        final JLabel yr=new JLabel("Wr = "+luma.Wr);      
        final JLabel yg=new JLabel("Wg = "+luma.Wg);      
        final JLabel yb=new JLabel("Wb = "+luma.Wb);
        
        JPanel luma_panel=get_box("Luma Coefficient");

        String [] luma_labels=new String[luma_coefficients.length];
        for(int i=0;i<luma_labels.length;i++)
            luma_labels[i]=luma_coefficients[i].name;

        new Grouped_Buttons(luma_panel,luma_labels,current_luma_coefficient,0,false) {
                protected void execute(int value) {

                    set_luma_coefficients(value);
                    // Every palette recomputes its YUV values so the new weights apply whichever
                    // palette gets selected later.
                    for(Video_chip.Palette video_palette:video_chip.palettes)
                        video_palette.init_YUV();
                    switch_colors();

                    yr.setText("Wr = "+luma.Wr);
                    yg.setText("Wg = "+luma.Wg);
                    yb.setText("Wb = "+luma.Wb);

                }
            };
            
        
        luma_panel.add(yr);
        luma_panel.add(yg);
        luma_panel.add(yb);                  
        
        return luma_panel;
        
    }
    

    //END PALETTE

    public final JCheckBox keep_aspect=new JCheckBox();

    public Grouped_Buttons screen_size_control;           //scaling factor control   

    /**
     * Creating the resolution box also fills the depth and rate boxes through update_resolution.
     */
    public JPanel fullscreen_panel() {

        JPanel screen=get_box("Full Screen");
        JPanel res=get_box();

        keep_aspect.setText("Keep aspect ratio");
        res.add(fs_panel("Resolution :",screen_resolution_select()));
        res.add(fs_panel("Color depth :",bit_depth_select));
        res.add(fs_panel("Refresh rate :",refresh_rate_select));

        screen.add(res);
        screen.add(keep_aspect);

        return screen;
    }

    private JPanel fs_panel(String label,JComponent p) {

        JPanel panel=new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(resized_label(label,10));
        panel.add(p);
        return panel;

    }

    /**
     * Scale buttons. A choice is passed to resize, which sets the shared expand and rebuilds the
     * buffers.
     */
    public JPanel screen_size() {

        JPanel screen_size=new JPanel(new GridLayout(1,4));                   
        screen_size.setBorder(BorderFactory.createTitledBorder(VDU.messages.getString("pixel_size")));

        screen_size_control = new Grouped_Buttons(screen_size,
                                                  new String[] {"single","double","triple","quadruple"},
                                                  expand,1,true){
            protected void execute(int value) {                    
                resize(value);                    
            }
        };

        return screen_size;

    }

    public JPanel rendering_hints() {

        JPanel hints=get_box("Rendering Hints");

        return hints;
    }

    public void information() {

        System.out.println("H="+(int)video_chip.model.get_h()+" V="+video_chip.model.get_v());

    }

    @Override
    public ImageIcon get_icon(String filename) {

        // Icons come from the 16 pixel set on screens narrower than 1920 pixels, and from the 24
        // pixel set otherwise.
        String url="assets/images/icons/size"+(screen_width<1920?"16":"24")+"/";   //icon size follows the screen width
        return super.get_icon(url+filename);

    }
}
