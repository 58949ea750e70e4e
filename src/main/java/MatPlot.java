/*
 * Paints the current BihamLevine grid into an offscreen image and copies it to the panel. Each
 * cell becomes a rectangle whose size is the panel size divided by the cell count: red for values
 * above 0, blue for values below 0, white when empty. In open mode the vmax-wide walls are left
 * out by shifting coordinates, and the four corners outside the crossing roads are painted black.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public class MatPlot extends JPanel {

    private BihamLevine BL;

    public MatPlot(BihamLevine blin) {
        BL=blin;
    }

    @Override
    public void paint(Graphics gin) {
        Dimension d=getSize();
        Image im=createImage(d.width,d.height);
        Graphics g=im.getGraphics();
        int breite=d.width,hoehe=d.height,l,k,breitefeld,hoehefeld;
        int[] M;
        // l ist je nachdem ob periodic oder nicht die Länge mit/ohne walls
        boolean periodic;
        l=BL.getlength();
        M=BL.getmatrix();
        periodic = BL.isPeriodic();
        g.setFont( new Font(null,Font.PLAIN,12));
        g.setColor( Color.white);
        g.fillRect(0,0,breite,hoehe);
        if(periodic) {
            // Integer division: a 500-pixel panel over 30 cells gives 16-pixel cells and leaves a
            // white strip of 20 pixels.
            breitefeld = breite / l;
            hoehefeld = hoehe / l;
            g.setColor( Color.white);
            g.fillRect(0, 0, breite, hoehe);
            for (k = 0; k < l * l; k++) {
                if (M[k] > 0) {
                    g.setColor( Color.red);
                    g.fillRect((k % l) * breitefeld, (k / l) * hoehefeld, breitefeld, hoehefeld);
                } else if (M[k] < 0) {
                    g.setColor( Color.blue);
                    g.fillRect((k % l) * breitefeld, (k / l) * hoehefeld, breitefeld, hoehefeld);
                }
            }
        }else{
            int vmax = BL.getvmax();
            int D = BL.getD();
            // Here l includes both walls, so the visible side is l-2*vmax cells.
            breitefeld = breite / (l-2*vmax);
            hoehefeld = hoehe / (l-2*vmax);
            g.setColor( Color.white);
            g.fillRect(0, 0, breite, hoehe);
            for(k=0; k<l*l; k++){
                // Only cells inside the walls are drawn, shifted left and up by vmax so the field
                // starts at the panel corner.
                if((((k % l) >= vmax) && (((k % l) < (l-vmax)) && ((k / l) >= vmax) && ((k / l) < (l-vmax))))){
                    if (M[k] > 0) {
                        g.setColor( Color.red);
                        g.fillRect((k % l - vmax) * breitefeld, (k / l - vmax) * hoehefeld, breitefeld, hoehefeld);
                    } else if (M[k] < 0) {
                        g.setColor( Color.blue);
                        g.fillRect((k % l - vmax) * breitefeld, (k / l - vmax) * hoehefeld, breitefeld, hoehefeld);
                    }
                }
                // Corners are where both coordinates lie on an outer side of the road band. With
                // l=13, vmax=2 and D=3 these are columns below 5 or above 8 paired with rows below
                // 5 or above 8, which fits the band 5 to 8 that initM fills.
                if((((k%l) < (vmax+D)) && ((k/l) < (vmax+D))) || (((k%l) > l-vmax-D)&& ((k/l) < (vmax+D))) || (((k%l) < (vmax+D)) && ((k/l) > l-vmax-D)) || (((k%l) > l-vmax-D)&& ((k/l) > l-vmax-D))){
                    g.setColor(Color.black);
                    g.fillRect((k%l-vmax)*breitefeld,(k/l-vmax)*hoehefeld,breitefeld,hoehefeld);
                }
            }
        }
        gin.drawImage(im,0,0,null);
    }

}
