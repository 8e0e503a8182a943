// Stand-in for androidx.databinding:databinding-runtime's ObservableField (the runtime is an AAR that no registry we
// reach serves): one value whose change notifies its callbacks with field id 0.
package androidx.databinding;

public class ObservableField<T> extends BaseObservable {
    private T value;

    public ObservableField(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        if (value != this.value) {
            this.value = value;
            notifyChange();
        }
    }
}
