/*
 * Draws the per-step movement fractions from BihamLevine as a line chart. Each paint renders into
 * an offscreen image: it scans the shared array up to its first negative end marker, scales the
 * time axis to that length, and draws even steps in blue and odd steps in red over a percentage
 * grid. The image is then copied to the screen.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

public class FuncPlot extends JPanel {

    private BihamLevine BL;

    public FuncPlot(BihamLevine blin){
        BL=blin;
    }

    @Override
    public void paint(Graphics gin) {
        Dimension d=getSize();
        Image im=createImage(d.width,d.height);
        Graphics2D g=(Graphics2D)im.getGraphics();
        int w=d.width,h=d.height,x,skl;
        double[] a;
        a=BL.getmove();
        // At least 1: with skl 0, as for a tend below 4000, the rounding loop below never ends.
        skl=Math.max(1,BL.tend/4000); //Bestimmt die Frequenz der Werte, je größer desto gröber (kleiner insg. Graph)
        // x ends as the last index before the first negative entry; for {0, -1, ...} it stays 0,
        // and a NaN also stops the scan because it fails >=0.
        x=0;
        while(x<a.length-1){
            if(!(a[x+1]>=0)){
                break;
            }
            x++;
        }
        // xe is the axis length, the smallest multiple of skl above x: skl=2 and x=999 give
        // xe=1000 and tick spacing mess=166.
        int xe=skl;
        while(xe<=x){
            xe+=skl;
        }
        int mess=Math.max(1,xe/6);      //Anzahl Striche in x-Richtung
        // rx and ry are 5% of width and height, refx and refy 10%, leaving a plot area of gx by
        // gy; an 800-pixel width gives rx=40, refx=80 and gx=680.
        int rx = (int)(w/20.0);
        int ry = (int)(h/20.0);
        int refx = (int)(w/10.0);
        int refy = (int)(h/10.0);
        int gx = w-rx-refx;
        int gy = h-ry-refy;
        Font f=new Font(null,Font.PLAIN,12);
        g.setFont(f);
        g.setColor(Color.white);
        g.fillRect(0,0,w,h);
        g.setColor( Color.black);
        for(int i=0;i<xe;i+=mess){
            float j=(float)i/xe;
            int xk=(int)(j*gx);
            g.drawLine(xk+refx,(int)(h - refy*1.05),xk+refx,(int)(h - refy*0.95));
            if(i==0) {
                g.drawString(Integer.toString(i), (int) (xk + refx * 0.9), (int) (h - ry * 1.15));
            }else{
                g.drawString(Integer.toString(i), (int) (xk + refx * 0.75), (int) (h - ry * 1.15));
            }
        }
        g.drawString("number of time steps",(int)(0.3*w),(int)(h - ry * 0.15));
        // Grid lines at 10% to 90% of gy are labelled as percentages; the odd lines are white on
        // white, so only the even ones show.
        for(int i=1;i<10;i++){
            int yk=(int)(0.1f*gy);
            g.drawString(Integer.toString(i*10),(int)(rx+rx*0.15),(int)((10-i)*yk+1.2*ry));
            if(i%2==1) {
                g.setColor( Color.white);       //Felder nebeneinander
            }else{
                g.setColor(Color.gray);
            }
            g.drawLine(refx,(10-i)*yk+ry,w-rx,(10-i)*yk+ry);
            g.setColor( Color.black);
        }
        AffineTransform ft = new AffineTransform();
        ft.rotate(Math.toRadians(-90),0,0);
        g.setFont(f.deriveFont(ft));
        g.drawString("percentage of movements per type",(int)(0.7*rx),(int)(h*0.75));
        g.setFont(f);
        Polygon b= new Polygon();
        Polygon r= new Polygon();
        int i,xc,yc;

        // Stepping by two gives blue the even steps (type -1 cars) and red the odd step after
        // each. The y mapping puts a value of 0 on the axis at h-refy and 1 at ry. Because i stays
        // below x-1, i+1 never reaches the end marker.
        for(i=2;i<x-1;i+=2){
            xc=i*gx/xe+refx;
            yc=(int)(-a[i]*gy+ry+gy);
            b.addPoint(xc,yc);
            xc=(i+1)*gx/xe+refx;
            yc=(int)(-a[i+1]*gy+ry+gy);
            r.addPoint(xc,yc);
        }
        g.setColor(Color.blue);
        g.drawPolyline(b.xpoints,b.ypoints,b.npoints);
        g.setColor(Color.red);
        g.drawPolyline(r.xpoints,r.ypoints,r.npoints);
        g.setColor( Color.black);
        g.drawLine(refx,ry,refx,h-refy);
        g.drawLine(w-rx,h-refy,refx,h-refy);
        gin.drawImage(im,0,0,null);
    }
}
