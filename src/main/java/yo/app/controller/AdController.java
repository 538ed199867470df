/*
 * Owns the parts of the app view around the stage: the overlay, lazily created panels, an
 * interstitial controller, an optional banner controller and the currently running Game. start()
 * builds the overlay on the renderer's root, initialises the main screen and keeps its size in
 * step with the renderer through an onResize listener. startGame and the game's finish event swap
 * the screen between the game and the usual controls and dashboard, and gameEvent reports each
 * change of gameRunning on the main thread. The banner controller is created and driven only by
 * reflection, so failures are logged rather than thrown. dispose() tears down what was created,
 * after which onBackPressed returns false.
 */
package yo.app.controller;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import rs.lib.RsDebug;
import rs.lib.AppRuntime;
import rs.lib.gl.Container;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.render.Renderer;

import yo.app.AppContext;
import yo.app.activity.panel.LowerPanel;
import yo.app.activity.panel.MenuPanel;
import yo.app.activity.panel.UpperPanel;
import yo.app.game.Game;
import yo.app.view.AppView;
import yo.app.view.Overlay;
import yo.app.view.ads.InterstitialController;
import yo.app.view.dashboard.Dashboard;
import yo.app.view.screen.MainScreen;
import yo.host.controller.HostController;

public class AdController {
    private AppContext app = null;
    private Renderer renderer;
    private MenuPanel menuPanel;
    private LowerPanel lowerPanel;
    private UpperPanel upperPanel;
    private Overlay overlay;
    private boolean disposed;
    private Game game;
    private InterstitialController interstitialController;
    private HostController hostController;

    /**
     * Held as Object because the class is loaded by name. dispose, show and hide are invoked by
     * name as well.
     */
    private Object bannerController;

    public AdController(AppContext app) {
        this.app = app;
    }

    /**
     * renderer is set only by start(). Without it, the panels and the host controller are not
     * disposed here.
     */
    public void dispose() {
        // Set first so a GL-thread task posted by onBackPressed that runs afterwards returns
        // without touching the game.
        this.disposed = true;
        if (this.overlay != null) {
            this.overlay.dispose();
        }
        if (this.bannerController != null) {
            try {
                // A failed reflective call is only logged, and the reference is cleared
                // regardless.
                this.bannerController.getClass().getMethod("dispose").invoke(this.bannerController);
            } catch (NoSuchMethodException e) {
                RsDebug.logException(e);
            } catch (InvocationTargetException e) {
                RsDebug.logException(e);
            } catch (IllegalAccessException e) {
                RsDebug.logException(e);
            }
            this.bannerController = null;
        }

        if (this.interstitialController != null) {
            this.interstitialController.dispose();
            this.interstitialController = null;
        }

        if (this.renderer == null) {
            return;
        }
        // Detached so the renderer no longer calls updateSize on a disposed controller.
        this.renderer.onResize.remove(this.sizeChangedListener);
        if (this.lowerPanel != null) {
            this.lowerPanel.dispose();
            this.lowerPanel = null;
        }
        if (this.upperPanel != null) {
            this.upperPanel.dispose();
            this.upperPanel = null;
        }

        if (this.menuPanel != null) {
            this.menuPanel.dispose();
            this.menuPanel = null;
        }
        if (this.hostController != null) {
            hostController.dispose();
            this.hostController = null;
        }
    }

    private EventListener sizeChangedListener = new EventListener() {
        public void onEvent(Event event) {
            AdController.this.updateSize();
        }
    };

    /**
     * requestShowInterstitial does nothing until this has run.
     */
    public void showInterstitial() {
        this.interstitialController = new InterstitialController(this.app);
        this.interstitialController.start();
    }

    public void startBannerController() {
        try {
            // The banner controller is looked up by name and started by reflection.
            Class<?> classObj = Class.forName("yo.app.view.ads.BannerController");
            Constructor<?> ctor = classObj.getConstructor(AppContext.class);
            this.bannerController = ctor.newInstance(this.app);
            Method init = classObj.getMethod("start");
            init.invoke(this.bannerController);
        } catch (NoSuchMethodException e) {
            // When the class or its constructor cannot be found, bannerController stays null, and
            // showBanner, hideBanner and dispose skip it.
            RsDebug.report("startBannerController()", e.toString());
        } catch (ClassNotFoundException e) {
            RsDebug.report("startBannerController()", e.toString());
        } catch (IllegalAccessException e) {
            RsDebug.report("startBannerController()", e.toString());
        } catch (InvocationTargetException e) {
            RsDebug.report("startBannerController()", e.toString());
        } catch (InstantiationException e) {
            RsDebug.report("startBannerController()", e.toString());
        }
    }

    /**
     * Requires the app view and its renderer to exist. updateSize runs before the listener is
     * added so the screen gets the current size at once, not only on the next resize.
     */
    public void start() {
        AppView view = this.app.getView();
        this.renderer = view.getRenderer();
        MainScreen screen = view.screen;
        Container root = this.renderer.getRoot();
        this.overlay = new Overlay(root, screen.stageView.getStageModel());
        this.overlay.start();
        screen.init();
        updateSize();
        renderer.onResize.add(this.sizeChangedListener);
    }

    public void hideBanner() {
        if (this.bannerController != null) {
            try {
                this.bannerController.getClass().getMethod("hide").invoke(this.bannerController);
            } catch (NoSuchMethodException e) {
                RsDebug.logException(e);
            } catch (InvocationTargetException e) {
                RsDebug.logException(e);
            } catch (IllegalAccessException e) {
                RsDebug.logException(e);
            }
        }
    }

    public void showBanner() {
        if (this.bannerController != null) {
            try {
                this.bannerController.getClass().getMethod("show").invoke(this.bannerController);
            } catch (NoSuchMethodException e) {
                RsDebug.logException(e);
            } catch (InvocationTargetException e) {
                RsDebug.logException(e);
            } catch (IllegalAccessException e) {
                RsDebug.logException(e);
            }
        }
    }

    public boolean onBackPressed() {
        if (this.disposed) {
            return false;
        }

        // Without a GL thread controller, the press is reported as not handled.
        if (this.app.glThreadController == null) {
            RsDebug.error("AppController.onBackPressed(), myApp.glThreadController is null");
            return false;
        } else {
            this.app.glThreadController.post(new Runnable() {
                public void run() {
                    if (AdController.this.disposed) {
                        return;
                    }
                    // The game may already be finished or cleared by the time this runs on the GL
                    // thread, hence the check here.
                    if (game != null && !game.isFinished()) {
                        game.cancel();
                    }
                }
            });
            // Reads gameRunning on the calling thread now, while the cancel happens later. While a
            // game runs, true tells the caller the press was consumed.
            return this.gameRunning;
        }
    }

    private void updateSize() {
        AppView view = this.app.getView();
        Renderer renderer = view.getRenderer();
        MainScreen screen = view.screen;
        screen.setSize(renderer.getWidth(), renderer.getHeight());
    }

    /**
     * Restores the controls and dashboard, then asks the game to finish with gameDisposeTask.
     * gameRunning is cleared on the main thread, the same thread that set it, before gameEvent
     * notifies listeners.
     */
    private EventListener gameFinishListener = new EventListener() {
        public void onEvent(Event event) {
            MainScreen screen = AdController.this.app.getView().screen;
            screen.getControls().setEnabled(true);
            Dashboard dashboard = screen.getDashboard();
            if (dashboard != null) {
                dashboard.setVisible(true);
            }
            game.finish(AdController.this.gameDisposeTask);
            AppRuntime.get().mainThreadController.post(new Runnable() {
                public void run() {
                    AdController.this.gameRunning = false;
                    AdController.this.gameEvent.dispatch(null);
                }
            });
        }
    };

    private Runnable gameDisposeTask = new Runnable() {
        public void run() {
            AdController.this.app.getView().screen.removeGame();
            game.dispose();
            // Clearing game here, not at the finish event, keeps isGameLoaded true and startGame
            // blocked until disposal completes.
            game = null;
        }
    };

    public Runnable emptyTask = new Runnable() {
        public void run() {
        }
    };
    public Signal gameEvent = new Signal();
    private boolean gameRunning = false;

    public void startGame(Game game) {
        // A new game is refused while the previous one is still set or still marked running. For
        // example, after a finish, gameRunning may be false while game stays non-null until the
        // dispose task runs.
        if (this.game != null || this.gameRunning) {
            RsDebug.warn("Game is not null");
            return;
        }
        this.game = game;
        MainScreen view = this.app.getView().screen;
        view.getControls().setEnabled(false);
        Dashboard dashboard = view.getDashboard();
        if (dashboard != null) {
            dashboard.setVisible(false);
        }
        view.setGame(game);
        // addOnce so the listener handles only this game's finish.
        game.onFinish.addOnce(this.gameFinishListener);
        game.start();
        // gameRunning becomes true only when the main thread runs this task, so it may still be
        // false right after startGame returns. A second startGame is still blocked by game being
        // non-null.
        AppRuntime.get().mainThreadController.post(new Runnable() {
            public void run() {
                AdController.this.gameRunning = true;
                AdController.this.gameEvent.dispatch(null);
            }
        });
    }

    public void sleep() {
        // sleep and wakeUp must run on the GL thread, otherwise they throw a RuntimeException.
        if (Thread.currentThread() != this.app.glThreadController.getThread()) {
            throw new RuntimeException("not GL thread");
        }
        if (this.app.getView() == null) {
            RsDebug.warn("AppViewController.requestSleep(), getView() is null");
        } else {
            this.app.getViewController().requestSleep();
        }
    }

    public void wakeUp() {
        if (Thread.currentThread() != this.app.glThreadController.getThread()) {
            throw new RuntimeException("not GL thread");
        }
        this.app.getViewController().requestWakeUp();
    }

    public void setHostController(HostController hostController) {
        this.hostController = hostController;
    }

    public HostController getHostController() {
        return this.hostController;
    }

    public MenuPanel getMenuPanel() {
        // Created on first access and reused afterwards. The same applies to the lower and upper
        // panels.
        if (this.menuPanel == null) {
            this.menuPanel = new MenuPanel(this.app);
        }
        return this.menuPanel;
    }

    public LowerPanel getLowerPanel() {
        if (this.lowerPanel == null) {
            this.lowerPanel = new LowerPanel(this.app);
        }
        return this.lowerPanel;
    }

    public UpperPanel getUpperPanel() {
        if (this.upperPanel == null) {
            this.upperPanel = new UpperPanel(this.app);
        }
        return this.upperPanel;
    }

    public void requestShowInterstitial() {
        // Does nothing until showInterstitial has created the controller.
        if (this.interstitialController == null) {
            return;
        }
        this.interstitialController.requestShow();
    }

    public boolean isGameLoaded() {
        // True from startGame until gameDisposeTask clears the game, which includes the time spent
        // finishing.
        return game != null;
    }

    public Game getGame() {
        return game;
    }
}
