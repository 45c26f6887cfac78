package com.obdeno.badbunny.ozuna;

final class Audio554689$19 implements Runnable {
	final Audio554689 owner;

	Audio554689$19(Audio554689 owner) {
		this.owner = owner;
	}

	@Override
	final public void run() {
		owner.removeDialog(3);
        android.widget.Toast.makeText(
             owner,
            R.string.unable_to_get_track_info,
        android.widget.Toast.LENGTH_LONG).show();
	}
}
