/*
 * Runs one deferred call on its own thread: the constructor captures an owner and three strings,
 * and run passes them to BackgroundWork.access$3500.
 */
package background;

final class TaskThread extends Thread {

   final BackgroundWork owner;
   final String firstArg;
   final String secondArg;
   final String thirdArg;

   TaskThread(BackgroundWork owner, String first, String second, String third) {
      this.owner = owner;
      firstArg = first;
      secondArg = second;
      thirdArg = third;
   }

   @Override
   public final void run() {
      BackgroundWork.access$3500(owner, firstArg, secondArg, thirdArg);
   }
}
