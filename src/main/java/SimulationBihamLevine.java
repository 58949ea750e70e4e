/*
 * Builds a Swing applet around one shared simulation object and two plot panels, and lets the user
 * run, pause, single-step and reconfigure it. All state lives in static fields, so the applet, the
 * background Runner thread and the listeners all see the same simulation, frame counter t, wait
 * time and flags. Start launches a Runner that calls doAnimation until the run ends or is paused.
 * Whenever a setting changes while stopped, the listeners rebuild the system in one fixed order:
 * initM, repaint both plots, reset t to 1, then setMovetest(true).
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimulationBihamLevine extends JApplet {
	
	// SYSTEM SETTINGS
	static BihamLevine Mat;
	/**
	 * Both plots are built from the same simulation object, so every repaint shows its current
	 * state.
	 */
	static MatPlot mp;
	static FuncPlot fp;
	
	/**
	 * t is the next frame number and is passed to updateM; tend caps how many frames a run may
	 * reach.
	 */
	private static int t, tend, waittime; // frame no.; waittime in ms
	private static int l; // size of the system
	private static double p; // density
	private static int v1, v2; // velocity of cars (v1 is 1 usually)
	private static boolean periodic; // boundary conditions
	
	// Modus Buttonleiste links
	private static JLabel ModeLabel1;
	private static JLabel ModeLabel2;
	private static JRadioButton Mode1_1, Mode1_2; 
	private static JRadioButton Mode2_1, Mode2_2, Mode2_3, Mode2_4; 
	private static ButtonGroup Mode1, Mode2;
	
	// Slider	
	private static JLabel SliderDensityLabel, SliderDensityLabelLeft, SliderDensityLabelRight;
	private static JLabel SliderSpeedLabel, SliderSpeedLabelLeft, SliderSpeedLabelRight;
	private static JLabel SliderCarSpeedLabel, SliderCarSpeedLabelLeft, SliderCarSpeedLabelRight;
	private static JSlider SliderDensity, SliderSpeed, SliderCarSpeed;
	
	// mit Buttons
	private static JButton ButtonFrameBackward, ButtonPlay, ButtonFrameForeward, ButtonReset; 
	
	/**
	 * These bounds map the speed slider onto a wait time: a higher slider value gives a shorter
	 * pause between frames.
	 */
	static int minWaittime, maxWaittime;
    /**
     * volatile because these flags are written on the Swing event thread and read by the Runner
     * thread.
     */
    static volatile boolean playing, playOneStep;
    /**
     * True only after a run ended by itself, so the next Start rebuilds the system instead of
     * resuming it.
     */
    static boolean playagain = false;
	
	/**
	 * The defaults below must match the widgets' initial selections: size 100 and Field mode,
	 * periodic, are preselected further down.
	 */
	public void init() {
		l = 100;
		t = 1;
		tend = 1000000;
		waittime = 200;
		p = 0.2;
		v1 = 1;
		v2 = 1;
		periodic = true;

		minWaittime = 2;
		maxWaittime = 300;
		
		// Create the simulation
		Mat = new BihamLevine(l, p, v1, v2, periodic, tend);
		// initM must run before the plots are built so that they have a populated system to draw
		// from the start.
		Mat.initM();
		
		mp = new MatPlot(Mat);
		// Fixing preferred, maximum and minimum size stops the horizontal BoxLayout from
		// stretching or shrinking the plots.
		mp.setPreferredSize(new Dimension(400, 400));
		mp.setMaximumSize(mp.getPreferredSize());
		mp.setMinimumSize(mp.getPreferredSize());
		
		fp = new FuncPlot(Mat);
		fp.setPreferredSize(new Dimension(400,400));
		fp.setMaximumSize(fp.getPreferredSize());
		fp.setMinimumSize(fp.getPreferredSize());
		
		// Layout auf der Applet Oberflaeche

		setSize(830,660);
		JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.LINE_AXIS));
        p1.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        
        JPanel p2 = new JPanel();
        p2.setLayout(new BoxLayout(p2, BoxLayout.PAGE_AXIS));
               
        // Kasten fuer Start-Buttons
        JPanel p21 = new JPanel();
        p21.setLayout(new GridLayout(0, 2));
      	
      	// Kasten fuer Modi und Slider
            JPanel p23 = new JPanel();
            p23.setLayout(new GridLayout(0, 2));
        
            JPanel p231 = new JPanel();
            JPanel p232 = new JPanel();
            p231.setLayout(new GridLayout(6, 1));
            p232.setLayout(new GridLayout(6, 1));
            p23.add(p231);
            p23.add(p232);

        JPanel p2_mode = new JPanel(new GridLayout(0, 2));
        JPanel p2_mode_size = new JPanel(new GridLayout(0, 4));
        JPanel p2_2 = new JPanel();
        p2_2.setLayout(new BoxLayout(p2_2, BoxLayout.LINE_AXIS));
        ModeLabel1 = new JLabel("System Mode:");
        Mode1_1 = new JRadioButton("Field", true);
        Mode1_2 = new JRadioButton("Crossing", false);
      	Mode1 = new ButtonGroup();
      	Mode1.add(Mode1_1);
      	Mode1.add(Mode1_2);
        ModeLabel2 = new JLabel("System Size:");
        Mode2_1 = new JRadioButton("25", false);
        Mode2_2 = new JRadioButton("100", true);     
        Mode2_3 = new JRadioButton("200", false);
        Mode2_4 = new JRadioButton("400", false);
        Mode2 = new ButtonGroup();
        Mode2.add(Mode2_1);
        Mode2.add(Mode2_2);
        Mode2.add(Mode2_3);
        Mode2.add(Mode2_4);
        p2_mode_size.add(Mode2_1);
        p2_mode_size.add(Mode2_2);
        p2_mode_size.add(Mode2_3);
        p2_mode_size.add(Mode2_4);
        p2_mode.add(Mode1_1);
        p2_mode.add(Mode1_2);
        
	    // Auswahl der Partikelzahl
        SliderDensityLabel = new JLabel("Density: " + (int)(p*100) + "%");
	    SliderDensityLabelLeft = new JLabel("5%");
	    SliderDensityLabelRight = new JLabel("65%");
        // The slider works in whole percent, 5 to 65, while p is a fraction; the initial 0.2
        // becomes position 20.
        SliderDensity = new JSlider(SwingConstants.HORIZONTAL, 5, 65, (int)(p*100));
        
        SliderCarSpeedLabel = new JLabel("CarSpeed (v1/v2): 1" + "/" + 1);
	    SliderCarSpeedLabelLeft = new JLabel("1/1");
	    SliderCarSpeedLabelRight = new JLabel("1/10");
        SliderCarSpeed = new JSlider(SwingConstants.HORIZONTAL, 1, 4, v2);
        SliderCarSpeed.setMinorTickSpacing(1);
        SliderCarSpeed.setSnapToTicks(true);
        
        // Slider fuer die Geschwindigkeit
        int speedpos = (int) (100*((float)(maxWaittime-waittime)/(maxWaittime-minWaittime)));
        SliderSpeedLabel = new JLabel("Speed: " + speedpos);
        SliderSpeedLabelLeft = new JLabel("0");
        SliderSpeedLabelRight = new JLabel("100");
        SliderSpeed = new JSlider(SwingConstants.HORIZONTAL, 1, 100, speedpos);
                 
        // mit Buttons
        ButtonPlay = new JButton("Start");
        ButtonFrameForeward = new JButton(">");
        
	    ButtonPlay.setPreferredSize(new Dimension(150, 30));
	    ButtonPlay.setMaximumSize(ButtonPlay.getPreferredSize());
	    ButtonPlay.setMinimumSize(ButtonPlay.getPreferredSize());
        
		ButtonFrameForeward.setPreferredSize(new Dimension(50, 30));
		ButtonFrameForeward.setMaximumSize(ButtonFrameForeward.getPreferredSize());
		ButtonFrameForeward.setMinimumSize(ButtonFrameForeward.getPreferredSize());
	
        p2_2.add(ButtonPlay);
        // horizontaler Abstand
        p2_2.add(Box.createRigidArea(new Dimension(5, 0))); 
        p2_2.add(ButtonFrameForeward);

        
        
        // Alignment
        p2.setAlignmentX(LEFT_ALIGNMENT);
        p2.add(p23);
        // vertikaler Abstand
        p2.add(Box.createRigidArea(new Dimension(0, 15))); 
        p21.add(p2_2);
        p2.add(p21);
        
        
        p231.add(ModeLabel1);
        p231.add(p2_mode);
        p231.add(ModeLabel2);
        p231.add(p2_mode_size);       
        p231.add(SliderDensityLabel);
        p231.add(SliderDensity);
        p232.add(SliderSpeedLabel);
        p232.add(SliderSpeed);
        p232.add(SliderCarSpeedLabel);
        p232.add(SliderCarSpeed);
        
        p2.setBorder(new EmptyBorder(10,10,10,10));
        
        p1.add(mp, BorderLayout.CENTER);
        p1.add(Box.createRigidArea(new Dimension(10, 0)));
        p1.add(fp, BorderLayout.EAST);
        
        // The plots fill the centre and the controls sit below them in the content pane's
        // BorderLayout.
        getContentPane().add(p1, BorderLayout.CENTER);
        getContentPane().add(p2, BorderLayout.SOUTH);
        setVisible(true);

		// Actionlistener
        ButtonPlay.addActionListener(new ButtonHear());
        ButtonFrameForeward.addActionListener(new ButtonHear());

        Mode1_1.addActionListener(new RadioButtonHear());
        Mode1_2.addActionListener(new RadioButtonHear());
        Mode2_1.addActionListener(new RadioButtonHear());
        Mode2_2.addActionListener(new RadioButtonHear());
        Mode2_3.addActionListener(new RadioButtonHear());
        Mode2_4.addActionListener(new RadioButtonHear());
        
		SliderSpeed.addChangeListener(new SliderHear());
        SliderDensity.addChangeListener(new SliderHear());   
        SliderCarSpeed.addChangeListener(new SliderHear());   

        // running schalten
        playing = false;
	}
	
	/**
	 * Runs on the Runner thread and always sleeps first, so the frame rate follows the current
	 * waittime even when it changes mid-run. playing is checked after the sleep, so a pause during
	 * the wait skips the step.
	 */
	static void doAnimation() {
		Helpful.pause(waittime);
		int temp;
		if (playing) {
			temp = t;
			Mat.updateM(t);
			// Simulation & Plot
			if(temp!=t)
			{
				System.out.println("Error on doAnimation(); values ("+temp+"/"+t+")");
			}
			mp.repaint();
			fp.repaint();
			// t advances only after the step and repaint, so updateM always gets the frame number
			// being computed.
			t++;
		}
	}
	
	// nach Ende von Simulation
	public static void prep2Playagain()
	{
		// The playagain guard makes repeated calls harmless until Start clears the flag again.
		if(playagain==false)
		{
	      	ButtonFrameForeward.setEnabled(false);	  
	      	ButtonPlay.setText("Play again");
	      	playagain = true;
			
	      	Mode1_1.setEnabled(true);
	      	Mode1_2.setEnabled(true);
	      	Mode2_1.setEnabled(true);
	      	Mode2_2.setEnabled(true);
	      	Mode2_3.setEnabled(true);
	      	Mode2_4.setEnabled(true);
	      	
	      	ButtonFrameForeward.setEnabled(true);   	
	      	SliderDensity.setEnabled(true);
		  	if(!periodic)
		  	{
		  		SliderDensityLabel.setText("Initial Density: " + (int) (p*100) + "%");
		  	}
	      	
			playing = false;
			// Resetting t here does not rebuild the system; the rebuild waits for the next Start,
			// which sees playagain set.
			t = 1;		
		}
	}
	
 	// Multithreading //
	static class Runner implements Runnable
	{
		/**
		 * volatile so that setKiller on the event thread is seen by the loop running on this
		 * thread.
		 */
		volatile boolean killer;
		
		public Runner() {
			killer = false;
		}
		
		public void run() {
			// The loop stops when t reaches tend, when Mat reports it is no longer running, or
			// when Pause sets killer. Pause also interrupts the sleep in doAnimation, so the thread
			// ends without another step.
			while(t < tend 
					&& Mat.stillRunning() 
					&& !killer) {
				doAnimation();
			}
			
			// Only a natural end hands control back to the UI. A paused run was already reset by
			// the Pause handler, and invokeLater keeps the widget changes on the event thread.
			if(!killer)
			{
				SwingUtilities.invokeLater(SimulationBihamLevine::prep2Playagain);
			}
		}
		public void setKiller()
		{
			killer = true;	
		}
		public boolean getKiller()
		{
			return killer;
		}
	};

	// ActionListener //
	
	static class ButtonHear implements ActionListener {
		/**
		 * These fields hold the running thread and its Runner from Start until the matching Pause
		 * uses them to stop it.
		 */
		Thread thready;
		Runner r1;
		public void actionPerformed(ActionEvent a
				) {
			int temp;
			JButton b1 = (JButton)a.getSource();
			
			// START->PAUSE und umgekehrt
			if (b1 == ButtonPlay)
			{
				if(playing == false)
				{
					// After a finished run the grid is rebuilt from scratch. After a Pause this
					// branch is skipped, so the run resumes from the current state and frame.
					if(playagain==true)
					{
						playagain = false;
						Mat.initM();
						mp.repaint();
						fp.repaint();
						t = 1;
						Mat.setMovetest(true);
					}
					
					// laufende Simulation
					b1.setText("Pause");
					playing = true;
					
					// Mode and size controls stay disabled while running; their handlers rebuild
					// the system and would otherwise do so under the Runner's feet.
					Mode1_1.setEnabled(false);
		        	Mode1_2.setEnabled(false);
		        	Mode2_1.setEnabled(false);
		        	Mode2_2.setEnabled(false);
		        	Mode2_3.setEnabled(false);
		        	Mode2_4.setEnabled(false);
					
					ButtonFrameForeward.setEnabled(false);
					
					r1 = new Runner();
					thready = new Thread(r1);
					thready.start();			
					// In periodic mode the density cannot change mid-run. In the other mode the
					// slider stays live and only affects newly added agents, as its label says.
					if(periodic)
					{
						SliderDensity.setEnabled(false);
					}
					else
					{
						SliderDensityLabel.setText("Density of new Agents: " + (int) (p*100) + "%");
					}
				}
				else
				{
					// Simulation wird gestoppt
					r1.setKiller();
					
					b1.setText("Play");
					playing = false;
					thready.interrupt();

			      	Mode1_1.setEnabled(true);
			      	Mode1_2.setEnabled(true);
			      	Mode2_1.setEnabled(true);
			      	Mode2_2.setEnabled(true);
			      	Mode2_3.setEnabled(true);
			      	Mode2_4.setEnabled(true);
					
					ButtonFrameForeward.setEnabled(true);
				
					SliderDensity.setEnabled(true);
				  	if(!periodic)
				  	{
				  		SliderDensityLabel.setText("Initial Density: " + (int) (p*100) + "%");
				  	}
				}
			}
			
			// Weiter mit 1 Frame
			if (b1 == ButtonFrameForeward && t < tend) {
				temp = t;
				Mat.updateM(t);
				
				if(temp!=t)
				{
					System.out.println("Error on ButtonHandler");
				}
				
				mp.repaint();
				fp.repaint();
				t++;
			}

		}
	}
	
	/**
	 * Every branch fully rebuilds the system and resets the frame counter; these buttons can only
	 * fire while stopped, since Start disables them.
	 */
	static class RadioButtonHear implements ActionListener {
		public void actionPerformed(ActionEvent a) {
			JRadioButton b = (JRadioButton)a.getSource();
			
			// Periodische Schicht
			if(b == Mode1_1)
			{
				// The mode is stored both in the simulation and in the static flag, because the
				// density label and the Start handler read the static copy.
				Mat.setPeriodic(true);
				periodic = true;
				Mat.initM();
				mp.repaint();
				fp.repaint();
				t = 1;
				Mat.setMovetest(true);
				
				ButtonPlay.setEnabled(true);
				ButtonFrameForeward.setEnabled(true);			
				ButtonPlay.setText("Start");
				
			    SliderDensityLabel.setText("Density: " + (int) (p*100) + "%");
			}
			// Kreuzung
			else if(b == Mode1_2)
			{	
				Mat.setPeriodic(false);
				periodic = false;
				Mat.initM();
				mp.repaint();
				fp.repaint();
				t = 1;
				Mat.setMovetest(true);
				
				ButtonPlay.setEnabled(true);
				ButtonFrameForeward.setEnabled(true);			
				ButtonPlay.setText("Start");

			    SliderDensityLabel.setText("Initial Density: " + (int) (p*100) + "%");
			}
			// Grose 25
			else if(b == Mode2_1)
			{
				// Changing the size keeps the current density, mode and car speeds, because initM
				// is called on the same object.
				Mat.setL(25);
				Mat.initM();
				mp.repaint();
				fp.repaint();
				t = 1;
				Mat.setMovetest(true);
				ButtonPlay.setEnabled(true);
				ButtonFrameForeward.setEnabled(true);				
				ButtonPlay.setText("Start");
			}
			// Grose 100
			else if(b == Mode2_2)
			{
				Mat.setL(100);		
				Mat.initM();
				mp.repaint();
				fp.repaint();
				t = 1;
				Mat.setMovetest(true);
				ButtonPlay.setEnabled(true);
				ButtonFrameForeward.setEnabled(true);			
				ButtonPlay.setText("Start");
			}
			// Grose 200
			else if(b == Mode2_3)
			{
				Mat.setL(200);
				Mat.initM();
				mp.repaint();
				fp.repaint();
				t = 1;
				Mat.setMovetest(true);
				ButtonPlay.setEnabled(true);
				ButtonFrameForeward.setEnabled(true);			
				ButtonPlay.setText("Start");
			}
			// Grose 400
			else if(b == Mode2_4)
			{
				Mat.setL(400);
				Mat.initM();
				mp.repaint();
				fp.repaint();
				t = 1;
				Mat.setMovetest(true);
				ButtonPlay.setEnabled(true);
				ButtonFrameForeward.setEnabled(true);			
				ButtonPlay.setText("Start");
			}
		}
	}
	
	// Slider //

	static class SliderHear implements ChangeListener 
	{
		public void stateChanged(ChangeEvent e) {
			JSlider slider = (JSlider)e.getSource();

			// Geschwindigkeit
			if(slider == SliderSpeed)
			{
				// Linear map from slider value to milliseconds. For example, value 50 gives 300 -
				// 298*0.5 = 151 ms, and value 100 gives the 2 ms minimum.
				waittime = (int)(maxWaittime-(maxWaittime-minWaittime)*slider.getValue()/100.0);
				// Recomputing the label from waittime rather than from the slider shows the
				// truncated value actually in use; 151 ms maps back to 50.
				int speedpos = (int) (100*((float)(maxWaittime-waittime)/(maxWaittime-minWaittime)));
	        	SliderSpeedLabel.setText("Speed: " + speedpos);
			}
			// Dichte der Partikel
            else if(slider == SliderDensity)
            {
            	// Converts the whole-percent slider position into the fraction used by the
            	// simulation, for example 30 becomes 0.3.
            	p = slider.getValue()*0.01;
            	Mat.setP(p);
            	// A change while stopped rebuilds the grid at the new density. While running,
            	// which is only possible outside periodic mode, setP alone updates the live
            	// system.
            	if(playing==false)
            	{
            		Mat.initM();
                    mp.repaint();
                    fp.repaint();
    				t = 1;
    				Mat.setMovetest(true);
    				ButtonPlay.setEnabled(true);
    				ButtonFrameForeward.setEnabled(true);			
    				ButtonPlay.setText("Start");
            	}
            	
            	if(playing)
            		SliderDensityLabel.setText("Density of new Agents: " + (int)(p*100) + "%");
            	else
            		SliderDensityLabel.setText("Initial Density: " + (int)(p*100) + "%");
            }
            // Y/X ratio of car speed
            else if(slider == SliderCarSpeed)
            {
            	// v1 is always kept at 1; the slider, ranging from 1 to 4, sets only the second
            	// speed. This slider is never disabled, so it can change mid-run.
            	Mat.setCarSpeed(1, slider.getValue());
            	// While stopped, the system is rebuilt so that the walls and the grid length follow.
            	if(playing==false)
            	{
            		Mat.initM();
            		mp.repaint();
            		fp.repaint();
            		t = 1;
            		Mat.setMovetest(true);
            		ButtonPlay.setEnabled(true);
            		ButtonFrameForeward.setEnabled(true);
            		ButtonPlay.setText("Start");
            	}
            	SliderCarSpeedLabel.setText("CarSpeed (v1/v2): 1" + "/" + slider.getValue());
            }
		}
	};
		
	/**
	 * Diagnostic only: it prints the count of threads in the caller's group and, if asked, each
	 * one's name, liveness and state.
	 */
	public static void checkThreads(boolean printing)
	{
		// Find the Threads
		ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
	    // activeCount is only an estimate, so the array may be too small or larger than needed.
	    int threadCount = threadGroup.activeCount();
	    Thread threadList[] = new Thread[threadCount];
	    // enumerate returns how many threads it actually copied; the loop uses that value so
	    // unfilled slots are never read.
	    threadCount = threadGroup.enumerate(threadList);
	    System.out.println("Number of Threads is " + threadCount);

	    // Display their names in no particular sort order.
		if(printing==true)
		{
		    for (int i = 0; i < threadCount; i++)
		    {
		      System.out.printf
		        ("Thread No: %3d = %-20s, alive: %b, status: %s\n",
		         i, threadList[i].getName(), threadList[i].isAlive(),
		         threadList[i].getState());
		    }
		}
	}
}
