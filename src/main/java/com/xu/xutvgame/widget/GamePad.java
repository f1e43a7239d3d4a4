/*
 * Holds one game controller's identity (name and descriptor) and the raw key codes it sends for
 * each standard button. It turns those raw codes into Android's standard gamepad key codes.
 * GamePadXmlHandle builds instances through the setters, and each button code stays -1 until set.
 * equals(InputDevice) decides whether a connected device is this controller, and translateKey then
 * maps that device's key presses.
 */
package com.xu.xutvgame.widget;

import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public class GamePad {
    
    private String mName;
    private String mDescriptor;
    
    /**
     * -1 means the mapping was not given. The test key is only checked by equals when it is not
     * -1, and translateKey compares every other field as it stands.
     */
    private int mTest = -1;
    private int mX = -1;
    private int mY = -1;
    private int mA = -1;
    private int mB = -1;
    private int mL1 = -1;
    private int mL2 = -1;
    private int mR1 = -1;
    private int mR2 = -1;
    private int mThumbL = -1;
    private int mThumbR = -1;
    private int mStart = -1;
    private int mSelect = -1;
    private int mMenu = -1;
    private final String TAG = "GamePad";
    
    public GamePad(){
        
    }
    
    public GamePad(String name) {
        mName = name;
    }
    
    public void setName(String name){
        mName = name;
    }
    
    public void setDescriptor(String des){
        mDescriptor = des;
    }
    
    public void setTest(int key){
        mTest = key;
    }
    
    public void setX(int x){
        mX = x;
    }
    
    public void setY(int y){
        mY = y;
    }
    
    public void setA(int a){
        mA = a;
    }
    
    public void setB(int b){
        mB = b;
    }
    public void setL1(int l1){
        mL1 = l1;
    }
    
    public void setL2(int l2){
        mL2 = l2;
    }
    
    public void setR1(int r1){
        mR1 = r1;
    }
    
    public void setR2(int r2){
        mR2 = r2;
    }
    
    public void setThumbL(int tl){
        mThumbL = tl;
    }
    
    public void setThumbR(int tr){
        mThumbR = tr;
    }
    public void setSelect(int select){
        mSelect = select;
    }
    
    public void setStart(int start){
        mStart = start;
    }
    
    public void setMenu(int menu){
        mMenu = menu;
    }
    
    public int getX(){
        return mX;
    }
    
    public int getY(){
        return mY;
    }
    
    public int getA(){
        return mA;
    }
    
    public int getB(){
        return mB;
    }
    
    public int getSelect(){
        return mSelect;
    }
    
    public int getStart(){
        return mStart;
    }
    
    public int getMenu(){
        return mMenu;
    }
    
    public int getL1(){
        return mL1;
    }
    
    public int getR1(){
        return mR1;
    }
    
    public int getL2(){
        return mL2;
    }
    
    public int getR2(){
        return mR2;
    }
    
    public String getName(){
        return mName;
    }
    
    public String getDescriptor(){
        return mDescriptor;
    }
    
    public int getTest(){
        return mTest;
    }
    
    public int getThumbL(){
        return mThumbL;
    }
    
    public int getThumbR(){
        return mThumbR;
    }
    
    /**
     * An overload taking an InputDevice, not an override of Object.equals. It matches when the
     * name and the descriptor both equal the device's. If a test key is set, the device's
     * KeyCharacterMap must also report that key. Example: name and descriptor match, mTest is 96
     * and the map lacks key 96, so the result is false. With mTest left at -1, name and descriptor
     * alone decide.
     */
    public boolean equals(InputDevice dev){
        if(mName.equals(dev.getName())){
            if(mDescriptor.equals(dev.getDescriptor())){
                if(mTest != -1){
                    KeyCharacterMap kcm = dev.getKeyCharacterMap();
                    if(kcm.deviceHasKey(mTest)){
                        return true;
                    }else {
                        return false;
                    }
                }
                
                return true;
            }else {
                return false;
            }
        }else{
            return false;
        }
    }
    
    /**
     * Checks the buttons in a fixed order: A, B, X, Y, L1, L2, R1, R2, ThumbL, ThumbR, Start,
     * Select, Menu. The first equal field wins, so if A and X share code 99, 99 returns
     * KEYCODE_BUTTON_A. A code matching no field gives -1. Unset fields hold -1, so an input of -1
     * matches the first unset button in that order.
     */
    public int translateKey(int keycode){
        if(keycode == mA){
            return KeyEvent.KEYCODE_BUTTON_A;
        } else if(keycode == mB){
            return KeyEvent.KEYCODE_BUTTON_B;
        }else if(keycode == mX){
            return KeyEvent.KEYCODE_BUTTON_X;
        }else if(keycode == mY){
            return KeyEvent.KEYCODE_BUTTON_Y;
        }else if(keycode == mL1){
            return KeyEvent.KEYCODE_BUTTON_L1;
        }else if(keycode == mL2){
            return KeyEvent.KEYCODE_BUTTON_L2;
        }else if(keycode == mR1){
            return KeyEvent.KEYCODE_BUTTON_R1;
        }else if(keycode == mR2){
            return KeyEvent.KEYCODE_BUTTON_R2;
        }else if(keycode == mThumbL){
            return KeyEvent.KEYCODE_BUTTON_THUMBL;
        }else if(keycode == mThumbR){
            return KeyEvent.KEYCODE_BUTTON_THUMBR;
        }else if(keycode == mStart){
            return KeyEvent.KEYCODE_BUTTON_START;
        }else if(keycode == mSelect){
            return KeyEvent.KEYCODE_BUTTON_SELECT;
        }else if(keycode == mMenu){
            // Menu is the one button mapped to KEYCODE_MENU rather than a KEYCODE_BUTTON_ code.
            return KeyEvent.KEYCODE_MENU;
        }else {
            return -1;
        }
    }
    
    /**
     * Lists the name, the descriptor and every button mapping, but not the test key.
     */
    @Override
    public String toString(){
        return "Name: " + mName
                + " Descriptor: " + mDescriptor
                + " A: " + mA
                + " B: " + mB
                + " X: " + mX
                + " Y: " + mY
                + " L1: " + mL1
                + " L2: " + mL2
                + " R1: " + mR1
                + " R2: " + mR2
                + " ThumbL: " + mThumbL
                + " ThumbR: " + mThumbR
                + " Select: " + mSelect
                + " Start: " + mStart
                + " Menu: " + mMenu;
    }

}
