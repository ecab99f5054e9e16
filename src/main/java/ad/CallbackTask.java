/*
 * A RepeatingTask subclass whose execute step asks the given AdPlayer to attach the given
 * AdViewBase as its player view.
 */
package ad;

public class CallbackTask extends RepeatingTask {

    // Init in constructor
    public final AdPlayer loader;
    public final AdViewBase request;

    public CallbackTask(AdPlayer loader, AdViewBase request){
        super();
        this.loader = loader;
        this.request = request;
    }

    @Override
    public void execute(){
        loader.attachPlayerView(request);
    }
}
