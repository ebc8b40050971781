package demo;

import java.util.Arrays;

/**
 * DEMO: the startup class of the demo module that the stand-ins serve; it prints the arguments it
 * was started with.
 */
public class Demo {

  public static void main(String[] args) {
    System.out.println("Demo started with " + Arrays.toString(args));
  }
}
