/*
 * Starts the game by handing a new GameScreen to AppMidlet.
 */
package com.ixtatec.mydog2;

import unnamed.GameScreen;
import unnamed.AppMidlet;

public class MyDog2 extends AppMidlet
{
    public MyDog2() 
    {
        super(new GameScreen());
    }        
}
