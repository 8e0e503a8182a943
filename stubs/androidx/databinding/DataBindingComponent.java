// Stand-in for androidx.databinding:databinding-runtime's DataBindingComponent (the runtime is an AAR that no registry
// we reach serves): the holder of binding-adapter instances; this project's adapters are static, so it is empty.
package androidx.databinding;

public interface DataBindingComponent {
}
